/*
 * Plays a child container over raw UDP against the container shared with SubscribeTest, using its
 * helpers. The child sends REGISTER, answers the container's SUBSCRIBE with 200 OK under its own
 * To tag, then sends NOTIFY in that dialog with From and To swapped. Finally it checks the NOTIFY
 * response and what the container now holds.
 */
package jp.ac.tordedor.ec.test;

import java.net.DatagramSocket;

import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityType;

import junit.framework.TestCase;

/**
 * A child container registers with the container, which subscribes to it;
 * the child notifies its entities in that dialog: the container answers
 * 200 OK and then holds the child and the child's entities.
 */
public class NotifyTest
    extends TestCase {

  public void testNotify() throws Exception {
    EntityContainer con = SubscribeTest.startContainer();
    // Port 0 picks a free port. Connecting the socket limits sending and receiving to the
    // container.
    DatagramSocket peer = new DatagramSocket(0, SubscribeTest.local);
    peer.connect(SubscribeTest.local, SubscribeTest.port);
    // Both URIs carry the peer's port, so each run names entities the container has not yet seen.
    String child = "sip:child@127.0.0.1:" + peer.getLocalPort();
    String thermo = "sip:thermo@127.0.0.1:" + peer.getLocalPort();

    SubscribeTest.send(peer, SubscribeTest.request("REGISTER " + con.getURI()
        + " SIP/2.0", peer, "From: <" + child + ">;tag=2\r\nTo: <" + child
        + ">\r\nCall-ID: " + System.nanoTime() + "@127.0.0.1\r\n"
        + "CSeq: 1 REGISTER\r\nContact: \"child\" <" + child + ">\r\n"
        + "Expires: 3600\r\n", ""));
    // receive skips any request that arrives before the response.
    assertTrue(SubscribeTest.receive(peer, "SIP/2.0").startsWith("SIP/2.0 200"));

    // accept the container's subscription
    String sub = SubscribeTest.receive(peer, "SUBSCRIBE");
    // Adding tag=3 sets the child's side of the dialog; the same value is reused as the NOTIFY's
    // From.
    String to = SubscribeTest.header(sub, "To") + ";tag=3";
    String from = SubscribeTest.header(sub, "From");
    String callId = SubscribeTest.header(sub, "Call-ID");
    // Via, CSeq and Call-ID are echoed so that the container matches this 200 OK to its SUBSCRIBE
    // transaction.
    SubscribeTest.send(peer, "SIP/2.0 200 OK\r\nVia: "
        + SubscribeTest.header(sub, "Via") + "\r\nFrom: " + from + "\r\nTo: "
        + to + "\r\nCall-ID: " + callId + "\r\nCSeq: "
        + SubscribeTest.header(sub, "CSeq") + "\r\nContact: <" + child
        + ">\r\nExpires: 3599\r\nContent-Length: 0\r\n\r\n");

    // The same Call-ID with the tags of the subscription places this NOTIFY inside that dialog.
    SubscribeTest.send(peer, SubscribeTest.request("NOTIFY " + con.getURI()
        + " SIP/2.0", peer, "From: " + to + "\r\nTo: " + from + "\r\nCall-ID: "
        + callId + "\r\nCSeq: 1 NOTIFY\r\nContact: <" + child + ">\r\n"
        + "Event: presence\r\nSubscription-State: active;expires=3599\r\n"
        + "Content-Type: application/pidf+xml\r\n",
        SubscribeTest.pidf(child, thermo, EntityType.SENSOR)));
    String res = SubscribeTest.receive(peer, "SIP/2.0");
    assertTrue(res, res.startsWith("SIP/2.0 200"));
    // Checking CSeq ensures the 200 answers this NOTIFY and not an earlier request.
    assertEquals("1 NOTIFY", SubscribeTest.header(res, "CSeq"));
    peer.close();

    // Once the 200 has arrived, the child must be held as remote and thermo must have the SENSOR
    // type from the PIDF.
    assertFalse(con.getEntity(child).isLocal());
    assertEquals(EntityType.SENSOR, con.getEntity(thermo).getEntityType());
  }
}
