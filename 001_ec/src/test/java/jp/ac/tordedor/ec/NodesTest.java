package jp.ac.tordedor.ec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;

import jp.ac.tordedor.ec.Jvm.Out;
import ow.dht.ByteArray;
import ow.dht.DHT;
import ow.dht.DHTConfiguration;
import ow.dht.DHTFactory;
import ow.id.ID;

import org.junit.Rule;
import org.junit.Test;

/**
 * Entities found by keyword across nodes of program A, each node a JVM: Main, or
 * Node (a node driven through EntityCollaborator).
 */
public class NodesTest {

	@Rule
	public Jvm jvm = new Jvm();

	/**
	 * Each such node has an empty config, so it starts with no entities. It returns once its DHT
	 * is up.
	 */
	private Out node(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = Node.class.getName();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Out out = jvm.start("", cmd);
		out.await("A DHT object initialized.");
		return out;
	}

	private static String entity(String name, String keyword) {
		return "<entity name=\"" + name + "\" type=\"SENSOR\"><keyword>" + keyword + "</keyword></entity>";
	}

	@Test(timeout = 60000)
	public void mainJoinsTheNodeGivenAsArguments() throws Exception {
		// p2 and s2 become Main's DHT and SIP ports; p1 is the first node's DHT port, which Main
		// joins.
		String p1 = "" + Jvm.port(), p2 = "" + Jvm.port(), s2 = "" + Jvm.port();
		Out first = node(p1, "" + Jvm.port());
		// The answer to add is "result URI"; the second word is the entity's URI.
		String here = first.ask("add Here k1").split(" ")[1].trim();
		Out main = jvm.start(entity("Joined", "k2"), Main.class.getName(), "127.0.0.1", p1, p2, s2);
		main.await("add Joined\n");
		// Gives the put time to reach the DHT before searching.
		Thread.sleep(500);
		// The host part is left open; only the SIP port is fixed.
		assertTrue(main.toString(), first.ask("search k2").matches("hit sip:Joined@[^ ]*:" + s2 + " remote\n"));
		// a node joining the DHT through Main's node finds the first node's entity there
		assertEquals("hit " + here + " remote\n", node("" + Jvm.port(), "" + Jvm.port(), "127.0.0.1", p2).ask("search k1"));
	}

	/** a JVM option giving the host name the address */
	private String hostsFile(String address) throws Exception {
		File hosts = jvm.folder.newFile();
		FileWriter w = new FileWriter(hosts);
		// The host name resolves to the given address, while localhost stays 127.0.0.1.
		w.write(address + " " + InetAddress.getLocalHost().getHostName() + "\n127.0.0.1 localhost\n");
		w.close();
		return "-Djdk.net.hosts.file=" + hosts;
	}

	/**
	 * The first Main holds the broadcast port, so a second Main on this host takes this
	 * host as its peer. Each gets its own address for the host name (127.0.0.3, 127.0.0.2)
	 * so that both can have SIP's default port.
	 */
	@Test(timeout = 60000)
	public void secondMainWithoutArgumentsJoinsTheFirst() throws Exception {
		Out first = jvm.start(entity("First", "k1"), hostsFile("127.0.0.3"), Main.class.getName());
		first.await("A DHT object initialized.");
		Out second = jvm.start(entity("Second", "k2"), hostsFile("127.0.0.2"), Main.class.getName());
		String out = second.await("A DHT object initialized.");
		assertTrue(out + first, out.contains("Peer Found :127.0.0.2\n"));
		Thread.sleep(500);
		// 3997 is Main's fixed DHT port.
		Out third = node("" + Jvm.port(), "" + Jvm.port(), "127.0.0.1", "3997");
		assertEquals("hit sip:Second@127.0.0.2:5060 remote\n", third.ask("search k2"));
		assertEquals(first.toString(), "hit sip:First@127.0.0.3:5060 remote\n", third.ask("search k1"));
	}

	@Test(timeout = 60000)
	public void entitiesAreFoundAddedAndRemovedAcrossNodes() throws Exception {
		String p1 = "" + Jvm.port();
		Out n1 = node(p1, "" + Jvm.port());
		Out n2 = node("" + Jvm.port(), "" + Jvm.port(), "127.0.0.1", p1);
		String a = n1.ask("add A shared").split(" ")[1].trim();
		String b = n2.ask("add B shared").split(" ")[1].trim();
		String hits = n1.ask("search shared");
		assertTrue(hits, hits.contains("hit " + a + " live\n") && hits.contains("hit " + b + " remote\n"));
		// Exactly two hits: no duplicates.
		assertEquals(2, hits.split("\n").length);
		// "entities" lists only this node's own entities.
		assertEquals("entity " + a + "\n", n1.ask("entities"));
		assertEquals("", n1.ask("search nobody"));
		n2.ask("remove " + b);
		assertEquals("hit " + a + " live\n", n1.ask("search shared"));
		// On n2, A is known only as remote.
		assertEquals("hit " + a + " remote\n", n2.ask("search shared"));
		assertEquals("", n2.ask("entities"));
	}

	/** S22: a value that is no entity description leaves the others readable */
	@Test(timeout = 60000)
	public void anUnreadableValueIsSkipped() throws Exception {
		String p1 = "" + Jvm.port();
		Out n1 = node(p1, "" + Jvm.port());
		String a = n1.ask("add A k").split(" ")[1].trim();
		DHTConfiguration config = DHTFactory.getDefaultConfiguration();
		config.setSelfPort(Jvm.port());
		DHT<String> peer = DHTFactory.getDHT(config);
		peer.joinOverlay("127.0.0.1", Integer.valueOf(p1));
		int size = peer.getRoutingAlgorithmConfiguration().getIDSizeInByte();
		// Puts, under the SHA-1 ID of keyword k at the overlay's ID size, a value that is no
		// entity description, for 60000 ms.
		peer.put(ID.getSHA1BasedID("k".getBytes("UTF-8"), size), "no entity", 60000,
				ByteArray.valueOf("peer", "UTF-8").hashWithSHA1());
		assertEquals("hit " + a + " live\n", n1.ask("search k"));
		n1.ask("remove " + a);
		// The stray value is still stored, yet the search gives no hit.
		assertEquals("", n1.ask("search k"));
	}

	/** S1: every entity of a keyword is put again before its TTL (10 s) ends */
	@Test(timeout = 60000)
	public void theRefreshKeepsEveryEntityOfASharedKeyword() throws Exception {
		Out n1 = node("" + Jvm.port(), "" + Jvm.port());
		String a = n1.ask("add A k").split(" ")[1].trim();
		String b = n1.ask("add B k").split(" ")[1].trim();
		String c = n1.ask("add C k").split(" ")[1].trim();
		// C is removed before any refresh, and it must not come back.
		n1.ask("remove " + c);
		// 12 s outlasts the 10 s TTL, so the hits below exist only through the refresh.
		Thread.sleep(12000);
		String hits = n1.ask("search k");
		assertTrue(hits, hits.contains("hit " + a + " live\n") && hits.contains("hit " + b + " live\n"));
		// Only A and B are expected; C stays removed.
		assertEquals(hits, 2, hits.split("\n").length);
	}
}
