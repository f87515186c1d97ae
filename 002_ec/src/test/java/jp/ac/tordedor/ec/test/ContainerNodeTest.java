package jp.ac.tordedor.ec.test;

import static jp.ac.tordedor.ec.db.DatabaseTest.H2;
import static jp.ac.tordedor.ec.test.SubscribeTest.receive;
import static jp.ac.tordedor.ec.test.SubscribeTest.request;
import static jp.ac.tordedor.ec.test.SubscribeTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import jp.ac.tordedor.ec.EventSource;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;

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
		File[] listed = plugins.listFiles();
		ContainerNode.write(new File(listed[1], "plugin.properties"),
				"className=no.such.Plugin\npluginName=bad\n");
		ContainerNode.write(new File(listed[2], "plugin.properties"), "className="
				+ Plugin.class.getName() + "\npluginName=good\n");
		node.start().awaitText("Plugin loaded successfully :good");
	}

	@AfterClass
	public static void stopNode() throws Exception {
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
		send(peer, request("REGISTER " + node.uri + " SIP/2.0", peer, "From: <"
				+ child + ">;tag=1\r\nTo: <" + child + ">\r\nCall-ID: "
				+ System.nanoTime() + "@test\r\nCSeq: 1 REGISTER\r\n"
				+ "Contact: \"child\" <" + child + ">;expires=3600\r\n", ""));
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
		for (int i = 0; i < 100 && !rs.next(); i++) {
			Thread.sleep(100);
			rs = query.executeQuery();
		}
		assertEquals("ACTUATOR", rs.getString(1));
		sql.close();
	}
}
