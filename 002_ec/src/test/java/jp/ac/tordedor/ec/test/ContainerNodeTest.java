package jp.ac.tordedor.ec.test;

import static jp.ac.tordedor.ec.test.SubscribeTest.receive;
import static jp.ac.tordedor.ec.test.SubscribeTest.request;
import static jp.ac.tordedor.ec.test.SubscribeTest.send;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tordedor.ec.EventSource;
import jp.ac.tordedor.ec.Main;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the container node (Main) as a new user would, in its own JVM and
 * working directory: one entity in config/entities.xml and three plugin
 * folders, of which only the last one Main lists is a good plugin.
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

	private static File dir;

	private static Process node;

	private static InetAddress host;

	private static int port;

	private static String uri;

	@BeforeClass
	public static void startNode() throws Exception {
		dir = folder.newFolder();
		File config = new File(dir, "config");
		config.mkdirs();
		DatagramSocket s = new DatagramSocket(0);
		port = s.getLocalPort();
		s.close();
		write(new File(config, "container.properties"), "port=" + port + "\n");
		write(new File(config, "entities.xml"),
				"<entities><entity name=\"sensor1\"/></entities>");
		for (String name : new String[] { "sip.properties", "log4j.properties" }) {
			Files.copy(Paths.get("config", name), new File(config, name).toPath());
		}
		File plugins = new File(dir, "plugin");
		for (String name : new String[] { "p1", "p2", "p3" }) {
			new File(plugins, name).mkdirs();
		}
		File[] listed = plugins.listFiles();
		write(new File(listed[1], "plugin.properties"),
				"className=no.such.Plugin\npluginName=bad\n");
		write(new File(listed[2], "plugin.properties"), "className="
				+ Plugin.class.getName() + "\npluginName=good\n");

		node = new ProcessBuilder(new File(System.getProperty("java.home"),
				"bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				Main.class.getName()).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
		Matcher m = awaitOutput("getHostAddress:\\s+(sip:[^@]+@([^:]+):\\d+)");
		uri = m.group(1);
		host = InetAddress.getByName(m.group(2));
		awaitOutput("Plugin loaded successfully :good");
	}

	@AfterClass
	public static void stopNode() throws Exception {
		node.destroy();
		node.waitFor();
	}

	/**
	 * A child registering gets 200 OK and then the container's SUBSCRIBE,
	 * whose PIDF lists the entity of entities.xml.
	 */
	@Test
	public void answersOnItsPortAndPresentsItsEntities() throws Exception {
		DatagramSocket peer = peer();
		String child = "sip:child@" + host.getHostAddress() + ":"
				+ peer.getLocalPort();
		send(peer, request("REGISTER " + uri + " SIP/2.0", peer, "From: <"
				+ child + ">;tag=1\r\nTo: <" + child + ">\r\nCall-ID: "
				+ System.nanoTime() + "@test\r\nCSeq: 1 REGISTER\r\n"
				+ "Contact: \"child\" <" + child + ">\r\nExpires: 3600\r\n", ""));
		assertTrue(receive(peer, "SIP/2.0").startsWith("SIP/2.0 200"));
		String subscribe = receive(peer, "SUBSCRIBE");
		peer.close();
		assertTrue(subscribe, subscribe.contains("<contact>sip:sensor1@"
				+ host.getHostAddress() + ":" + port + "</contact>"));
	}

	/**
	 * The plugin after the two bad folders is loaded and registered: a
	 * MESSAGE to the container reaches it.
	 */
	@Test
	public void loadsThePluginAfterTheBadFolders() throws Exception {
		DatagramSocket peer = peer();
		String from = "sip:peer@" + host.getHostAddress() + ":"
				+ peer.getLocalPort();
		send(peer, request("MESSAGE " + uri + " SIP/2.0", peer, "From: <"
				+ from + ">;tag=2\r\nTo: <" + uri + ">\r\nCall-ID: "
				+ System.nanoTime() + "@test\r\nCSeq: 1 MESSAGE\r\n"
				+ "Content-Type: text/plain\r\n", "ping"));
		assertTrue(receive(peer, "SIP/2.0").startsWith("SIP/2.0 200"));
		peer.close();
		awaitOutput("good got ping");
	}

	private static DatagramSocket peer() throws IOException {
		DatagramSocket peer = new DatagramSocket(0, host);
		peer.connect(host, port);
		return peer;
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Waits up to 30 s for the node's output to show the pattern. */
	private static Matcher awaitOutput(String regex) throws Exception {
		Pattern p = Pattern.compile(regex);
		File out = new File(dir, "out.txt");
		for (int i = 0; i < 300; i++) {
			Matcher m = p.matcher(new String(Files.readAllBytes(out.toPath()),
					StandardCharsets.UTF_8));
			if (m.find()) {
				return m;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no \"" + regex + "\" in the node's output:\n"
				+ new String(Files.readAllBytes(out.toPath()),
						StandardCharsets.UTF_8));
	}
}
