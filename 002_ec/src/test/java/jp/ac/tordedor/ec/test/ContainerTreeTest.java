package jp.ac.tordedor.ec.test;

import static jp.ac.tordedor.ec.test.SubscribeTest.header;
import static jp.ac.tordedor.ec.test.SubscribeTest.receive;
import static jp.ac.tordedor.ec.test.SubscribeTest.request;
import static jp.ac.tordedor.ec.test.SubscribeTest.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;

import jp.ac.tordedor.ec.entity.EntityType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A parent and a child container, each Main in its own JVM and working
 * folder, the child naming the parent in parent_uri. Their entities are
 * {@link ProbeEntity}s (pa, pa2 in the parent; ca, ca2 in the child), told
 * what to do through the node's standard input.
 */
public class ContainerTreeTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * sibling is a second child of the same parent.
	 */
	static ContainerNode parent, child, sibling;

	/** A started node whose entities are probes of the given names. */
	static ContainerNode node(String parentUri, String... names) throws Exception {
		StringBuilder xml = new StringBuilder();
		for (String name : names) {
			xml.append("<entity name=\"" + name + "\" class=\""
					+ ProbeEntity.class.getName() + "\"/>");
		}
		// An empty parent_uri makes the node a root.
		return new ContainerNode(folder.newFolder(), "parent_uri=" + parentUri
				+ "\n", xml.toString()).start();
	}

	@BeforeClass
	public static void startTree() throws Exception {
		parent = node("", "pa", "pa2");
		child = node(parent.uri, "ca", "ca2");
		// the parent has the child's NOTIFY
		parent.awaitText("Add External Entity :" + child.entity("ca2"));
		// The sibling starts only once the parent already holds the first child's entities.
		sibling = node(parent.uri, "da");
	}

	@AfterClass
	public static void stopTree() throws Exception {
		// Children are stopped before the parent. The null check covers a startTree that failed
		// partway.
		for (ContainerNode node : new ContainerNode[] { sibling, child, parent }) {
			if (node != null) {
				node.stop();
			}
		}
	}

	/**
	 * The child REGISTERs, the parent SUBSCRIBEs, the child NOTIFYs: each
	 * side then holds the other container and its entities. A second child's
	 * entities reach the first child through the parent, once.
	 */
	@Test
	public void theChildAndTheParentLearnEachOther() throws Exception {
		parent.awaitText("REGISTER Message from: " + child.uri);
		child.awaitText("SUBSCRIBE Message from: " + parent.uri);
		parent.awaitText("NOTIFY Message from: " + child.uri);
		for (String uri : new String[] { parent.uri, parent.entity("pa2") }) {
			child.tell("ca knows " + uri);
			child.awaitText("ca knows " + uri + ": true");
		}
		for (String uri : new String[] { child.uri, child.entity("ca") }) {
			parent.tell("pa2 knows " + uri);
			parent.awaitText("pa2 knows " + uri + ": true");
		}
		child.awaitText("Add External Entity :" + sibling.entity("da"));
		// The pause gives a repeated NOTIFY time to appear before the count below.
		Thread.sleep(500);
		String out = parent.output(), notify = "NOTIFY Message from: " + child.uri;
		assertEquals("NOTIFYs from the child", out.indexOf(notify),
				out.lastIndexOf(notify));
	}

	/**
	 * Broadcasts reach every entity of the other containers, from it, the
	 * second child's too, which the first knows from the parent's PIDF; a
	 * unicast only the entity named; the tuple space of both sides keeps them.
	 */
	@Test
	public void messagesGoUpAndDown() throws Exception {
		// Without the sibling's container in the child, da would miss the broadcast.
		child.awaitText("Add External Entity :" + sibling.uri);
		// The probe splits this line into ca, send, up and "from ca", and broadcasts "up from ca".
		child.tell("ca send up from ca");
		// Broadcasts from the child arrive with the child container's URI as their source.
		parent.awaitText("pa got MESSAGE up from ca from " + child.uri);
		parent.awaitText("pa2 got MESSAGE up from ca from " + child.uri);
		sibling.awaitText("da got MESSAGE up from ca from " + child.uri);
		parent.tell("pa send down from pa");
		child.awaitText("ca got MESSAGE down from pa from " + parent.uri);
		child.awaitText("ca2 got MESSAGE down from pa from " + parent.uri);

		// The line splits into pa, sendto, the target URI and "to ca2 only".
		parent.tell("pa sendto " + child.entity("ca2") + " to ca2 only");
		child.awaitText("ca2 got MESSAGE to ca2 only");
		child.tell("ca sendto " + parent.entity("pa2") + " to pa2 only");
		parent.awaitText("pa2 got MESSAGE to pa2 only");
		// Each side's tuple space must hold the unicast: the parent's under the child container's
		// URI, the child's under ca's URI.
		parent.tell("tuple " + child.uri);
		parent.awaitText(">to pa2 only</value>");
		child.tell("tuple " + child.entity("ca"));
		child.awaitText(">to pa2 only</value>");
		// These checks come after the targets got their messages, so a wrong delivery would
		// already have been printed.
		assertFalse(child.output().contains("ca got MESSAGE to ca2 only"));
		assertFalse(parent.output().contains("pa got MESSAGE to pa2 only"));
	}

	/**
	 * An offer to the other container's entity is answered with its SDP
	 * (200 OK, ACK) and the offerer gets the answer; its BYE reaches the
	 * other entity. An INVITE for an entity the container lacks gets 404.
	 */
	@Test
	public void anOfferIsAnsweredAndEndedByBye() throws Exception {
		child.tell("ca offer " + parent.entity("pa"));
		parent.awaitText("pa got OFFER o=ca from " + child.entity("ca"));
		child.awaitText("ca got ANSWER o=pa from " + parent.entity("pa"));
		// The ACK comes from ca's own URI, not the child container's.
		parent.awaitText("ACK Message from: " + child.entity("ca"));
		child.tell("ca bye " + parent.entity("pa"));
		parent.awaitText("pa got BYE from " + child.entity("ca"));

		DatagramSocket peer = parent.peer();
		String nobody = parent.entity("nobody");
		String ca = child.entity("ca");
		send(peer, request("INVITE " + nobody + " SIP/2.0", peer, "From: <" + ca
				+ ">;tag=1\r\nTo: <" + nobody + ">\r\nCall-ID: "
				+ System.nanoTime() + "@test\r\nCSeq: 1 INVITE\r\nContact: <" + ca
				+ ">\r\nContent-Type: application/sdp\r\n",
				"v=0\r\no=ca 1 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"));
		String res = receive(peer, "SIP/2.0 4");
		peer.close();
		assertTrue(res, res.startsWith("SIP/2.0 404"));
	}

	/**
	 * A subscriber that ends its subscription dialog: the next NOTIFY fails,
	 * and the container drops the subscriber and the entities it presented.
	 */
	@Test
	public void aFailedNotifyRemovesTheSubscriber() throws Exception {
		DatagramSocket peer = parent.peer();
		String sub = "sip:sub@" + parent.host + ":" + peer.getLocalPort();
		// lamp sits at the peer's host and port and is presented only through the PIDF below.
		String lamp = "sip:lamp@" + parent.host + ":" + peer.getLocalPort();
		String callId = "Call-ID: " + System.nanoTime() + "@test\r\n";
		send(peer, request("SUBSCRIBE " + parent.uri + " SIP/2.0", peer,
				"From: <" + sub + ">;tag=1\r\nTo: <" + parent.uri + ">\r\n"
				+ callId + "CSeq: 1 SUBSCRIBE\r\nContact: <" + sub + ">\r\n"
				+ "Event: presence\r\nExpires: 3600\r\n"
				+ "Content-Type: application/pidf+xml\r\n",
				SubscribeTest.pidf(sub, lamp, EntityType.ACTUATOR)));
		String res = receive(peer, "SIP/2.0");
		assertTrue(res, res.startsWith("SIP/2.0 200"));
		// The BYE uses the tagged To of the 200, so it ends the subscription's dialog.
		send(peer, request("BYE " + parent.uri + " SIP/2.0", peer, "From: <"
				+ sub + ">;tag=1\r\nTo: " + header(res, "To") + "\r\n" + callId
				+ "CSeq: 2 BYE\r\n", ""));
		assertTrue(receive(peer, "SIP/2.0").startsWith("SIP/2.0 200"));
		peer.close();

		parent.awaitText("Error occure, remove Entity :" + sub);
		// Both the subscriber and the entity from its PIDF must be gone.
		for (String uri : new String[] { sub, lamp }) {
			parent.tell("pa knows " + uri);
			parent.awaitText("pa knows " + uri + ": false");
		}
	}
}
