package jp.ac.tordedor.ec.test;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tordedor.ec.Main;

/**
 * A container node (Main) in its own JVM and working folder, on a free SIP
 * port, with a config/ made for it; its output goes to out.txt there.
 */
class ContainerNode {
	final File dir;
	Process process;
	String uri, host;
	final int port;
	/** the main class the node runs */
	String main = Main.class.getName();

	/**
	 * Writes the node's config/: container.properties (the port, then the
	 * given lines), entities.xml (the given entity elements), and this
	 * module's sip.properties and log4j.properties.
	 */
	ContainerNode(File dir, String properties, String entities) throws IOException {
		this.dir = dir;
		File config = new File(dir, "config");
		config.mkdirs();
		// Port 0 lets the system pick a free UDP port. The socket is closed straight away so that
		// the node itself can bind that port as its SIP port.
		DatagramSocket s = new DatagramSocket(0);
		port = s.getLocalPort();
		s.close();
		write(new File(config, "container.properties"), "port=" + port + "\n" + properties);
		write(new File(config, "entities.xml"), "<entities>" + entities + "</entities>");
		for (String name : new String[] { "sip.properties", "log4j.properties" }) {
			// The source is config/ under the test's working directory. The copy throws if the
			// file already exists, so dir must be a new folder.
			Files.copy(Paths.get("config", name), new File(config, name).toPath());
		}
	}

	/** Starts the main class and waits for the container's URI. */
	ContainerNode start() throws Exception {
		// The node uses the test JVM's java and class path, so it can load test classes such as
		// ProbeEntity, Plugin and QuickNotify. Its working directory is dir, where config/ was
		// written.
		process = new ProcessBuilder(new File(System.getProperty("java.home"),
				"bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
				main).directory(dir).redirectErrorStream(true)
				.redirectOutput(new File(dir, "out.txt")).start();
		// Group 1 is the whole URI and group 2 its host. entity() and peer() build on that host.
		Matcher m = await("getHostAddress:\\s+(sip:[^@]+@([^:]+):\\d+)");
		uri = m.group(1);
		host = m.group(2);
		return this;
	}

	void stop() throws InterruptedException {
		// destroy only asks the process to end; waitFor blocks until it has.
		process.destroy();
		process.waitFor();
	}

	String entity(String name) {
		// Entities share the container's host and port and differ only in the user part, e.g.
		// entity("lamp") gives sip:lamp@HOST:PORT.
		return "sip:" + name + "@" + host + ":" + port;
	}

	/** Gives a line to the node's standard input. */
	void tell(String line) throws IOException {
		OutputStream in = process.getOutputStream();
		in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		// Without the flush, the line can stay buffered and the node never reads it.
		in.flush();
	}

	String output() throws IOException {
		return new String(Files.readAllBytes(new File(dir, "out.txt").toPath()),
				StandardCharsets.UTF_8);
	}

	/** Waits up to 30 s for the node's output to show the pattern. */
	Matcher await(String regex) throws Exception {
		Pattern p = Pattern.compile(regex);
		// 300 tries of 100 ms give 30 s. Each try searches all of out.txt from the start, so text
		// printed earlier matches at once.
		for (int i = 0; i < 300; i++) {
			Matcher m = p.matcher(output());
			if (m.find()) {
				return m;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no \"" + regex + "\" in the output of "
				+ uri + ":\n" + output());
	}

	void awaitText(String text) throws Exception {
		await(Pattern.quote(text));
	}

	/** A UDP socket on the node's address, connected to its SIP port. */
	DatagramSocket peer() throws IOException {
		InetAddress address = InetAddress.getByName(host);
		// The socket is bound to the node's host, so tests can build peer URIs from host and
		// getLocalPort(). Connecting limits it to sending to, and receiving from, the node's port.
		DatagramSocket peer = new DatagramSocket(0, address);
		peer.connect(address, port);
		return peer;
	}

	static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
