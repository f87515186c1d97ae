package jp.ac.tordedor.ec.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import jp.ac.tordedor.ec.EntityCollaborator;
import jp.ac.tordedor.ec.Jvm;
import jp.ac.tordedor.ec.Jvm.Out;
import jp.ac.tordedor.ec.sip.SipPeer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * An entity's SUBSCRIBE renewals to entities t1..t4 of a second node ({@link SipPeer}),
 * which prints "tN SUBSCRIBE sourceURI" for each SUBSCRIBE.
 */
public class AbstractEntityTest {

	@Rule
	public Jvm jvm = new Jvm();
	/**
	 * One instance per test JVM; each test initiates its SIP core on a new port.
	 */
	static EntityCollaborator ec = EntityCollaborator.getInstance();
	Out peer;
	String node;

	@Before
	public void startPeer() throws Exception {
		ec.initiateSipCore(Jvm.port());
		int port = Jvm.port();
		peer = jvm.start("", SipPeer.class.getName(), "" + port, "t1", "t2", "t3", "t4");
		peer.await("ready");
		// The peer's entities are addressed at this host, as the container names it, and at the
		// peer's port.
		node = "@" + EntityContainerImpl.getInstance().getURI().getHost() + ":" + port;
	}

	private Entity target(String name) throws Exception {
		Entity entity = new EntityImpl("sip:" + name + node);
		// Marked not local, so it is handled as a remote entity.
		entity.setLocal(false);
		return entity;
	}

	private static int count(String text, String what) {
		// The -1 keeps a trailing occurrence, so the count is parts minus 1.
		return text.split(Pattern.quote(what), -1).length - 1;
	}

	private static SipPeer local(String name) {
		SipPeer entity = new SipPeer(name);
		ec.addEntity(entity);
		return entity;
	}

	/** each renewal loop holds a thread for good: a fourth subscription must still start */
	@Test(timeout = 30000)
	public void moreSubscriptionsThanThreeAllStart() throws Exception {
		SipPeer many = local("aMany");
		// Four targets, one more than three.
		for (int i = 1; i <= 4; i++) {
			many.subscribe(target("t" + i), 60);
		}
		String line = "t4 SUBSCRIBE " + many.getURI();
		assertTrue(peer.toString(), peer.await(line).contains(line));
	}

	/** a second subscribe to the same target replaces the first, so unsubscribe ends both */
	@Test(timeout = 30000)
	public void unsubscribeAfterASecondSubscribeEndsTheRenewals() throws Exception {
		SipPeer twice = local("aTwice");
		String line = "t1 SUBSCRIBE " + twice.getURI();
		twice.subscribe(target("t1"), 6);
		// Counts from the start of the output: one line, then two, then three.
		peer.await(0, line, 1);
		twice.subscribe(target("t1"), 60);
		peer.await(0, line, 2);
		twice.unsubscribe(target("t1"));
		// n is counted after the third line, which follows the unsubscribe.
		int n = count(peer.await(0, line, 3), line);
		// the first one would renew 5 s after it began
		Thread.sleep(6000);
		assertEquals(peer.toString(), n, count(peer.toString(), line));
	}
}
