package jp.ac.tordedor.ec.test;

import static jp.ac.tordedor.ec.db.DatabaseTest.H2;
import static jp.ac.tordedor.ec.test.SubscribeTest.header;
import static jp.ac.tordedor.ec.test.SubscribeTest.receive;
import static jp.ac.tordedor.ec.test.SubscribeTest.request;
import static jp.ac.tordedor.ec.test.SubscribeTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import jp.ac.tordedor.ec.EventSource;
import jp.ac.tordedor.ec.Main;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.sip.SipCore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the container node (Main) as a new user would, in its own JVM and
 * working directory: two entities in config/entities.xml, three plugin
 * folders, of which only the last one Main lists is a good plugin, and the
 * database in a new catalog on the H2 TCP server of DatabaseTest.H2.
 */
public class ContainerNodeTest {

	/** A plugin that prints the messages it receives. */
	public static class Plugin extends EventSource {
		private String name;

		public void init(EntityContainer container, Properties prop) {
			name = prop.getProperty("pluginName");
		}

		public void receiveMessage(EntityEvent e) {
			System.out.println(name + " got " + e.getMessage());
		}
	}

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static ContainerNode node;

	/**
	 * The nanoTime suffix gives each run its own catalog on the shared H2 server.
	 */
	private static String catalog = "ectest" + System.nanoTime();

	@BeforeClass
	public static void startNode() throws Exception {
		node = new ContainerNode(folder.newFolder(), "use_database=YES\n"
				+ "jdbc_driver_class=org.h2.Driver\njdbc_address=" + H2
				+ "\ndb_catalog_name=" + catalog + "\ndb_user=sa\ndb_password=\n",
				"<entity name=\"sensor1\"/><entity name=\"lamp\" type=\"ACTUATOR\"/>");
		File plugins = new File(node.dir, "plugin");
		for (String name : new String[] { "p1", "p2", "p3" }) {
			new File(plugins, name).mkdirs();
		}
		// The first folder listed gets no plugin.properties, the second an unknown class, the
		// third the good plugin. Java does not fix the order of listFiles, so this relies on Main
		// listing the folders in the same order.
		File[] listed = plugins.listFiles();
		ContainerNode.write(new File(listed[1], "plugin.properties"),
				"className=no.such.Plugin\npluginName=bad\n");
		ContainerNode.write(new File(listed[2], "plugin.properties"), "className="
				+ Plugin.class.getName() + "\npluginName=good\n");
		// Every test assumes the good plugin is already loaded.
		node.start().awaitText("Plugin loaded successfully :good");
	}

	@AfterClass
	public static void stopNode() throws Exception {
		// The node is stopped first so that its connection no longer uses the catalog that is
		// dropped below.
		node.stop();
		Connection sql = DriverManager.getConnection(H2 + catalog, "sa", "");
		sql.createStatement().execute("DROP ALL OBJECTS DELETE FILES");
		sql.close();
	}

	/**
	 * A child registering (its expiry only a Contact parameter) gets 200 OK
	 * and then the container's SUBSCRIBE, whose PIDF lists the entity of
	 * entities.xml.
	 */
	@Test
	public void answersOnItsPortAndPresentsItsEntities() throws Exception {
		DatagramSocket peer = node.peer();
		String child = "sip:child@" + node.host + ":"
				+ peer.getLocalPort();
		// The expiry is given only as a Contact parameter; there is no Expires header.
		send(peer, request("REGISTER " + node.uri + " SIP/2.0", peer, "From: <"
				+ child + ">;tag=1\r\nTo: <" + child + ">\r\nCall-ID: "
				+ System.nanoTime() + "@test\r\nCSeq: 1 REGISTER\r\n"
				+ "Contact: \"child\" <" + child + ">;expires=3600\r\n", ""));
		// The 200 must come before the container's SUBSCRIBE, which is read next.
		assertTrue(receive(peer, "SIP/2.0").startsWith("SIP/2.0 200"));
		String subscribe = receive(peer, "SUBSCRIBE");
		peer.close();
		assertTrue(subscribe, subscribe.contains("<contact>sip:sensor1@"
				+ node.host + ":" + node.port + "</contact>"));
	}

	/**
	 * The plugin after the two bad folders is loaded and registered: a
	 * MESSAGE to the container reaches it.
	 */
	@Test
	public void loadsThePluginAfterTheBadFolders() throws Exception {
		DatagramSocket peer = node.peer();
		String from = "sip:peer@" + node.host + ":"
				+ peer.getLocalPort();
		// To is the container's own URI, not an entity's, so the message is for the container and
		// its plugin.
		send(peer, request("MESSAGE " + node.uri + " SIP/2.0", peer, "From: <"
				+ from + ">;tag=2\r\nTo: <" + node.uri + ">\r\nCall-ID: "
				+ System.nanoTime() + "@test\r\nCSeq: 1 MESSAGE\r\n"
				+ "Content-Type: text/plain\r\n", "ping"));
		assertTrue(receive(peer, "SIP/2.0").startsWith("SIP/2.0 200"));
		peer.close();
		node.awaitText("good got ping");
	}

	/**
	 * A MESSAGE over SIP to a local actuator is stored with that entity, so
	 * its row keeps the type ACTUATOR.
	 */
	@Test
	public void storesAMessageOverSipUnderItsTargetsType() throws Exception {
		DatagramSocket peer = node.peer();
		String from = "sip:peer@" + node.host + ":" + peer.getLocalPort();
		String lamp = node.entity("lamp");
		send(peer, request("MESSAGE " + lamp + " SIP/2.0", peer, "From: <"
				+ from + ">;tag=3\r\nTo: <" + lamp + ">\r\nCall-ID: "
				+ System.nanoTime() + "@test\r\nCSeq: 1 MESSAGE\r\n"
				+ "Content-Type: text/plain\r\n", "on"));
		assertTrue(receive(peer, "SIP/2.0").startsWith("SIP/2.0 200"));
		peer.close();
		Connection sql = DriverManager.getConnection(H2 + catalog, "sa", "");
		PreparedStatement query = sql.prepareStatement("SELECT t.TYPE FROM"
				+ " entity e JOIN type t ON e.TYPE = t.ID WHERE e.URI = ?");
		query.setString(1, lamp);
		ResultSet rs = query.executeQuery();
		// The row may be written after the 200 OK, so the query is re-run for up to 100 × 100 ms =
		// 10 s. If no row appears, getString below throws an SQLException rather than failing the
		// assertion.
		for (int i = 0; i < 100 && !rs.next(); i++) {
			Thread.sleep(100);
			rs = query.executeQuery();
		}
		assertEquals("ACTUATOR", rs.getString(1));
		sql.close();
	}

	/** Sends a SUBSCRIBE without body, the headers given; returns the answer. */
	static String subscribe(ContainerNode node, DatagramSocket peer, String headers)
			throws IOException {
		String from = "sip:w@" + node.host + ":" + peer.getLocalPort();
		send(peer, request("SUBSCRIBE " + node.uri + " SIP/2.0", peer, "From: <" + from
				+ ">;tag=1\r\nContact: <" + from + ">\r\nEvent: presence\r\n" + headers, ""));
		return receive(peer, "SIP/2.0");
	}

	/** To, Call-ID and CSeq of a new subscription. */
	static String newDialog(ContainerNode node) {
		// The new Call-ID and a To without a tag start a new dialog on each call.
		return "To: <" + node.uri + ">\r\nCall-ID: " + System.nanoTime()
				+ "@test\r\nCSeq: 1 SUBSCRIBE\r\n";
	}

	/** Answers the next NOTIFY the peer receives with 200 OK. */
	static void answer(DatagramSocket peer) throws IOException {
		String n = receive(peer, "NOTIFY");
		// Via, From, To, Call-ID and CSeq are copied from the NOTIFY so that the container can
		// match this 200 to it.
		send(peer, "SIP/2.0 200 OK\r\nVia: " + header(n, "Via") + "\r\nFrom: "
				+ header(n, "From") + "\r\nTo: " + header(n, "To") + "\r\nCall-ID: "
				+ header(n, "Call-ID") + "\r\nCSeq: " + header(n, "CSeq")
				+ "\r\nContent-Length: 0\r\n\r\n");
	}

	/**
	 * A watcher's SUBSCRIBE without body nor Expires gets 200 with the
	 * default expiry and a NOTIFY; OPTIONS, a method the container lacks, 405.
	 */
	@Test
	public void answersAPlainSubscribeAndAnUnknownMethod() throws Exception {
		DatagramSocket peer = node.peer();
		String res = subscribe(node, peer, newDialog(node));
		assertTrue(res, res.startsWith("SIP/2.0 200"));
		assertEquals("3599", header(res, "Expires"));
		// This NOTIFY is read but never answered.
		receive(peer, "NOTIFY");
		send(peer, request("OPTIONS " + node.uri + " SIP/2.0", peer, "From: <sip:w@"
				+ node.host + ">;tag=2\r\nTo: <" + node.uri + ">\r\nCall-ID: "
				+ System.nanoTime() + "@test\r\nCSeq: 1 OPTIONS\r\n", ""));
		res = receive(peer, "SIP/2.0");
		peer.close();
		assertTrue(res, res.startsWith("SIP/2.0 405"));
	}

	/** Main with a NOTIFY every second instead of every hour. */
	public static class QuickNotify {
		public static void main(String[] args) {
			// Set before Main.main, in the node's own JVM, so only that node uses a one-second
			// expiry.
			SipCore.DEFAULT_EXPIRES = 1;
			Main.main(args);
		}
	}

	/**
	 * A node with the jdbc keys but no use_database starts, without the
	 * database. Of three watchers, the first for the minimum expiry, the two
	 * that answer their NOTIFYs stay and the third is removed, once; Expires
	 * 0 ends the first one's subscription.
	 */
	@Test
	public void keepsTheWatchersThatAnswer() throws Exception {
		// There is no use_database line, so the jdbc keys alone must not start the database.
		ContainerNode quick = new ContainerNode(folder.newFolder(),
				"jdbc_driver_class=org.h2.Driver\njdbc_address=" + H2 + "\n",
				"<entity name=\"s\"/>");
		quick.main = QuickNotify.class.getName();
		try {
			quick.start().awaitText("Add Entity :");
			DatagramSocket a = quick.peer(), b = quick.peer(), c = quick.peer();
			// The same Call-ID is reused for a's second SUBSCRIBE, so that request stays in a's
			// dialog.
			String callId = "Call-ID: " + System.nanoTime() + "@test\r\n";
			String res = subscribe(quick, a, "To: <" + quick.uri + ">\r\n" + callId
					+ "CSeq: 1 SUBSCRIBE\r\nExpires: 60\r\n");
			assertTrue(res, res.startsWith("SIP/2.0 200"));
			// To carries the container's tag, which the in-dialog SUBSCRIBE below needs.
			String to = header(res, "To");
			for (DatagramSocket p : new DatagramSocket[] { b, c }) {
				res = subscribe(quick, p, newDialog(quick) + "Expires: 3600\r\n");
				assertTrue(res, res.startsWith("SIP/2.0 200"));
			}
			// a and b answer three NOTIFYs each; c answers none, so it is the one that gets
			// removed.
			for (int i = 0; i < 3; i++) {
				answer(a);
				answer(b);
			}
			res = subscribe(quick, a, "To: " + to + "\r\n" + callId
					+ "CSeq: 2 SUBSCRIBE\r\nExpires: 0\r\n");
			assertEquals("0", header(res, "Expires"));
			// b keeps being notified after a's Expires 0. Two more NOTIFYs to b give a time to
			// receive a stray one.
			answer(b);
			answer(b);
			// Any datagram to a within 100 ms fails the test.
			a.setSoTimeout(100);
			try {
				a.receive(new DatagramPacket(new byte[8192], 8192));
				fail("a NOTIFY after Expires 0");
			} catch (SocketTimeoutException e) {
			}
			// The expected text has no space between "Entity" and the URI.
			String out = quick.output(), gone = "Expires out, remove Entitysip:w@"
					+ quick.host + ":" + c.getLocalPort();
			assertTrue(out, out.contains(gone));
			// First and last index are equal only if c was removed exactly once.
			assertEquals(out.indexOf(gone), out.lastIndexOf(gone));
		} finally {
			quick.stop();
		}
	}
}
