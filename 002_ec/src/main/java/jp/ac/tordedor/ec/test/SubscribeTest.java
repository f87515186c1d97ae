/*
 * Holds the shared container under test and static helpers for raw SIP over UDP: build a request,
 * send it, wait for a message by prefix, read a header and build a PIDF body. NotifyTest uses the
 * same helpers and state. testSubscribe sends a SUBSCRIBE carrying a PIDF body, expects 200 OK and
 * a NOTIFY in the same dialog, then checks the entities learned.
 */
package jp.ac.tordedor.ec.test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.address.SipURI;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.entity.EntityType;
import jp.ac.tordedor.ec.sip.SipCore;
import jp.ac.tordedor.ec.sip.pidf.PIDFFactoryImpl;

import junit.framework.TestCase;

/**
 * A parent container subscribes to the container with its PIDF: the
 * container answers 200 OK, notifies the parent in that dialog and then
 * holds the parent and the parent's entities.
 */
public class SubscribeTest
    extends TestCase {

  /**
   * Shared by every test in the JVM; con stays null until startContainer runs.
   */
  static EntityContainer con;
  static InetAddress local;
  static int port;

  /**
   * Starts the container under test once, as Main does, on 127.0.0.1 and a
   * free port (its own stack name, beside InviteTest's stack).
   */
  static synchronized EntityContainer startContainer() throws Exception {
    // Runs once per JVM; the method is synchronized, so racing callers still get a single
    // container.
    if (con == null) {
      local = InetAddress.getByName("127.0.0.1");
      // Binding to port 0 finds a free port; the socket is closed so SipCore can bind that port.
      DatagramSocket s = new DatagramSocket(0, local);
      port = s.getLocalPort();
      s.close();
      Properties prop = new Properties();
      // The path is relative to the working directory, so the tests must run from the project
      // root.
      prop.load(new FileInputStream("./config/sip.properties"));
      // The changed properties are written to a temp file because SipCore.initialize takes a file
      // path.
      prop.setProperty("javax.sip.STACK_NAME", "ec-test");
      File config = File.createTempFile("sip", ".properties");
      config.deleteOnExit();
      prop.store(new FileOutputStream(config), null);

      con = new EntityContainerImpl("test");
      // The container listens to the tuple space before the SIP stack starts.
      TupleSpaceAdapter.getInstance().addEntityListener(con);
      SipCore.initialize("test", "127.0.0.1", port, config.getPath());
      // The URI is set after initialize because createURI needs the SipCore instance.
      con.setURI(SipCore.getInstance().createURI("sip:test@127.0.0.1:" + port));
      SipCore.getInstance().setEntityContainer(con);
    }
    return con;
  }

  /** A request from the peer; its headers end with CRLF. */
  public static String request(String line, DatagramSocket peer,
      String headers, String body) throws IOException {
    // The branch starts with the z9hG4bK prefix that RFC 3261 requires, plus nanoTime so each one
    // is unique. Content-Length counts UTF-8 bytes, not characters.
    return line + "\r\nVia: SIP/2.0/UDP "
        + peer.getLocalAddress().getHostAddress() + ":" + peer.getLocalPort()
        + ";branch=z9hG4bK" + System.nanoTime() + "\r\nMax-Forwards: 70\r\n"
        + headers + "Content-Length: " + body.getBytes("UTF-8").length
        + "\r\n\r\n" + body;
  }

  /** Sends from the peer to the address it is connected to. */
  public static void send(DatagramSocket peer, String msg) throws IOException {
    byte[] b = msg.getBytes("UTF-8");
    // The socket is connected, so the packet needs no address.
    peer.send(new DatagramPacket(b, b.length));
  }

  /** Receives messages until one that starts with the prefix. */
  public static String receive(DatagramSocket peer, String prefix)
      throws IOException {
    // After 5 s without a packet, a SocketTimeoutException fails the test. Messages that do not
    // match the prefix, such as retransmissions, are dropped.
    peer.setSoTimeout(5000);
    while (true) {
      // Datagrams longer than 8192 bytes are cut off.
      DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
      peer.receive(p);
      String msg = new String(p.getData(), 0, p.getLength(), "UTF-8");
      if (msg.startsWith(prefix)) {
        return msg;
      }
    }
  }

  public static String header(String msg, String name) {
    // The name must start a line with exact case, followed by ": ". Compact forms such as "f:" are
    // not found. The first match is returned, or null if none.
    Matcher m = Pattern.compile("(?m)^" + name + ": ([^\r\n]*)").matcher(msg);
    return m.find() ? m.group(1) : null;
  }

  /** The PIDF of a remote container holding one entity. */
  public static String pidf(String uri, String entityUri, EntityType type) {
    SipCore core = SipCore.getInstance();
    EntityContainer remote = new EntityContainerImpl();
    remote.setLocal(false);
    remote.setURI(core.createURI(uri));
    Entity entity = new EntityImpl((SipURI) core.createURI(entityUri));
    entity.setEntityType(type);
    remote.addChild(entity);
    // toString gives the XML that is used as the body.
    return new PIDFFactoryImpl(remote).createPIDF().toString();
  }

  public void testSubscribe() throws Exception {
    EntityContainer con = startContainer();
    DatagramSocket peer = new DatagramSocket(0, local);
    peer.connect(local, port);
    String parent = "sip:parent@127.0.0.1:" + peer.getLocalPort();
    String lamp = "sip:lamp@127.0.0.1:" + peer.getLocalPort();
    // A new Call-ID each run keeps the dialog apart from earlier runs.
    String callId = System.nanoTime() + "@127.0.0.1";

    send(peer, request("SUBSCRIBE " + con.getURI() + " SIP/2.0", peer,
        "From: <" + parent + ">;tag=1\r\nTo: <" + con.getURI()
        + ">\r\nCall-ID: " + callId + "\r\nCSeq: 1 SUBSCRIBE\r\nContact: <"
        + parent + ">\r\nEvent: presence\r\nExpires: 3600\r\n"
        + "Content-Type: application/pidf+xml\r\n",
        pidf(parent, lamp, EntityType.ACTUATOR)));
    String res = receive(peer, "SIP/2.0");
    assertTrue(res, res.startsWith("SIP/2.0 200"));
    // 3600 is requested, and the container is expected to answer with 3599.
    assertEquals("3599", header(res, "Expires"));
    // The NOTIFY must belong to the subscribing dialog, so it carries the same Call-ID.
    String notify = receive(peer, "NOTIFY");
    assertEquals(callId, header(notify, "Call-ID"));
    peer.close();

    // The parent must be held as remote and lamp must have the ACTUATOR type from the PIDF.
    assertFalse(con.getEntity(parent).isLocal());
    assertEquals(EntityType.ACTUATOR, con.getEntity(lamp).getEntityType());
  }
}
