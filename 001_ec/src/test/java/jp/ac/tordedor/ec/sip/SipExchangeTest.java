package jp.ac.tordedor.ec.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.tordedor.ec.EntityCollaborator;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SIP between entities on two nodes: this JVM, and a second one ({@link SipPeer}) holding
 * the entities bob and dave. Each side's events are lines "entity TYPE sourceURI text".
 */
public class SipExchangeTest {
	/**
	 * One collaborator per JVM; its SIP core starts once for the whole class.
	 */
	static EntityCollaborator ec = EntityCollaborator.getInstance();
	static String host;
	static int port;
	Process peer;
	PrintStream toPeer;
	final List<String> fromPeer = Collections.synchronizedList(new ArrayList<String>());
	String bob, dave;

	/**
	 * The port is free only at the moment it is checked; the socket is closed before the caller
	 * binds it.
	 */
	static int freePort() throws Exception {
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	@BeforeClass
	public static void startSip() throws Exception {
		ec.initiateSipCore(port = freePort());
		// The peer runs on the same host, so its URIs use this address too.
		host = EntityContainerImpl.getIpAddress(EntityContainerImpl.getHostName());
	}

	@Before
	public void startPeer() throws Exception {
		int port = freePort();
		peer = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), SipPeer.class.getName(), "" + port, "bob", "dave")
				.redirectErrorStream(true).start();
		toPeer = new PrintStream(peer.getOutputStream(), true);
		final BufferedReader reader = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		// The output is drained as it comes, which keeps the peer from blocking on a full pipe and
		// collects lines for expect.
		new Thread() {
			public void run() {
				try {
					for (String line; (line = reader.readLine()) != null;) {
						fromPeer.add(line);
					}
				} catch (Exception e) {
				}
			}
		}.start();
		// Commands are sent only after the peer has added its entities.
		expect(fromPeer, "ready", 1);
		bob = "sip:bob@" + host + ":" + port;
		dave = "sip:dave@" + host + ":" + port;
	}

	@After
	public void stopPeer() {
		// Destroying a process that has already ended, as in the subscribe test, has no effect.
		peer.destroy();
	}

	static int count(List<String> lines, String prefix) {
		int n = 0;
		// Iterating a synchronized list needs its lock, because the reader thread adds to it
		// meanwhile.
		synchronized (lines) {
			for (String line : lines) {
				n += line.startsWith(prefix) ? 1 : 0;
			}
		}
		return n;
	}

	/** Waits (up to 10 s) until n lines start with prefix, and fails unless exactly n do. */
	static void expect(List<String> lines, String prefix, int n) throws InterruptedException {
		// 200 tries of 50 ms each give 10 s. With n = 0 this returns at once, so a check for 0
		// sees only lines already there; the sleeps before such checks give stray lines time to
		// arrive.
		for (int i = 0; i < 200 && count(lines, prefix) < n; i++) {
			Thread.sleep(50);
		}
		assertEquals(prefix + " in " + lines, n, count(lines, prefix));
	}

	static SipPeer local(String name) {
		SipPeer entity = new SipPeer(name);
		ec.addEntity(entity);
		return entity;
	}

	@Test(timeout = 30000)
	public void message() throws Exception {
		SipPeer alice = local("mAlice"), carol = local("mCarol");
		String aliceUri = alice.getURI().toString();
		alice.sendMessage("hello bob", SipPeer.target(bob));
		expect(fromPeer, "bob MESSAGE " + aliceUri + " hello bob", 1);
		toPeer.println("bob message " + aliceUri + " hi alice");
		expect(alice.events, "mAlice MESSAGE " + bob + " hi alice", 1);
		// a local target directly; sendMessage(msg) to the other local entities
		alice.sendMessage("local", carol);
		expect(carol.events, "mCarol MESSAGE " + aliceUri + " local", 1);
		alice.sendMessage("to all");
		expect(carol.events, "mCarol MESSAGE " + aliceUri + " to all", 1);
		// The sleep lets a stray copy of "to all" reach alice before checking she has only bob's
		// message.
		Thread.sleep(300);
		expect(alice.events, "mAlice MESSAGE", 1);
	}

	@Test(timeout = 30000)
	public void inviteAnsweredLocallyAndRemotely() throws Exception {
		SipPeer alice = local("iAlice"), carol = local("iCarol");
		String aliceUri = alice.getURI().toString();
		carol.sendOffer(SipPeer.offer(), alice);
		expect(alice.events, "iAlice OFFER " + carol.getURI() + " SDP", 1);
		expect(carol.events, "iCarol ANSWER " + aliceUri + " SDP", 1);
		// the callback left by the local offer must not take bob's answer
		toPeer.println("bob offer " + aliceUri);
		expect(alice.events, "iAlice OFFER " + bob + " SDP", 1);
		expect(fromPeer, "bob ANSWER " + aliceUri + " SDP", 1);
		// Still exactly one answer at carol, so bob's answer went to no one but bob.
		expect(carol.events, "iCarol ANSWER", 1);
	}

	@Test(timeout = 30000)
	public void byeEndsTheSession() throws Exception {
		SipPeer alice = local("bAlice");
		String aliceUri = alice.getURI().toString();
		alice.sendOffer(SipPeer.offer(), SipPeer.target(bob));
		expect(fromPeer, "bob OFFER " + aliceUri + " SDP", 1);
		expect(alice.events, "bAlice ANSWER " + bob + " SDP", 1);
		alice.sendBye(SipPeer.target(bob));
		expect(fromPeer, "bob BYE " + aliceUri, 1);
		Thread.sleep(500);
		assertTrue(fromPeer.toString(), fromPeer.toString().contains("Sending Response (200) to " + aliceUri));
		expect(alice.events, "bAlice ERROR", 0);
	}

	@Test(timeout = 40000)
	public void subscribeNotifyUnsubscribeAndExpiry() throws Exception {
		SipPeer alice = local("sAlice");
		String aliceUri = alice.getURI().toString();
		toPeer.println("bob subscribe " + aliceUri + " 6");
		toPeer.println("dave subscribe " + aliceUri + " 6");
		expect(fromPeer, "bob NOTIFY " + aliceUri, 1);
		expect(fromPeer, "dave NOTIFY " + aliceUri, 1);
		// both are subscribers, so both get what alice sends
		alice.sendMessage("news");
		expect(fromPeer, "bob MESSAGE " + aliceUri + " news", 1);
		expect(fromPeer, "dave MESSAGE " + aliceUri + " news", 1);
		// the refreshes after 5 s start no second NOTIFY loop (TTL is 60 s)
		expect(alice.events, "sAlice SUBSCRIBE " + bob, 2);
		expect(alice.events, "sAlice SUBSCRIBE " + dave, 2);
		// Waits so that a second NOTIFY, if any, would show.
		Thread.sleep(500);
		expect(fromPeer, "bob NOTIFY", 1);
		expect(fromPeer, "dave NOTIFY", 1);
		toPeer.println("bob unsubscribe " + aliceUri);
		expect(alice.events, "sAlice REMOVE " + bob, 1);
		Thread.sleep(200);
		alice.sendMessage("after");
		expect(fromPeer, "dave MESSAGE " + aliceUri + " after", 1);
		Thread.sleep(300);
		expect(fromPeer, "bob MESSAGE " + aliceUri + " after", 0);
		expect(fromPeer, "bob ERROR", 0);
		// dave's node goes without unsubscribing: its subscription expires
		peer.destroy();
		expect(alice.events, "sAlice REMOVE " + dave, 1);
	}

	@Test(timeout = 30000)
	public void errorAnswers() throws Exception {
		SipPeer alice = local("eAlice");
		Entity target = SipPeer.target(bob);
		// The peer has no entity "nobody", so the answer is 404.
		alice.sendMessage("x", SipPeer.target(bob.replace("bob", "nobody")));
		expect(alice.events, "eAlice ERROR " + bob.replace("bob", "nobody") + " 404 ", 1);
		// An expiry of 5 is answered 423; 6 is accepted elsewhere.
		alice.subscribe(target, 5);
		expect(alice.events, "eAlice ERROR " + bob + " 423 ", 1);
		alice.unsubscribe(target);
		// The event package is static; finally restores presence for the later tests.
		SipCore.event_package = "unknown";
		try {
			alice.subscribe(target, 6);
			expect(alice.events, "eAlice ERROR " + bob + " 489 ", 1);
		} finally {
			SipCore.event_package = "presence";
		}
		alice.unsubscribe(target);
		// an offer without SDP gets no answer
		alice.sendOffer(null, target);
		expect(alice.events, "eAlice ERROR " + bob + " 488 ", 1);
		Thread.sleep(300);
		// Four errors in all (404, 423, 489, 488) and no others.
		expect(alice.events, "eAlice ERROR", 4);
	}

	/** A bare SIP endpoint on a socket of its own, for the requests and answers no entity makes. */
	static class Raw {
		/**
		 * Bound to host, so the Via and Contact name the address the packets come from.
		 */
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(host));
		final String uri = "sip:raw@" + host + ":" + socket.getLocalPort();
		int cseq;

		Raw() throws Exception {
			socket.setSoTimeout(3000);
		}

		void send(String text) throws Exception {
			// The text must be ASCII: length() counts chars, but getBytes() makes the bytes that
			// are sent.
			socket.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getByName(host), port));
		}

		/** Sends a request without a body to the To given: "<uri>", in a dialog "<uri>;tag=..". */
		void request(String method, String to, String callId, String headers) throws Exception {
			// The replaceAll strips the brackets and anything after ">", such as a tag, to leave
			// the request URI. substring(8) drops "sip:raw@". The branch starts with the RFC 3261
			// cookie, and nanoTime makes each request a new transaction.
			send(method + " " + to.replaceAll("<|>.*", "") + " SIP/2.0\r\nVia: SIP/2.0/UDP " + uri.substring(8) + ";branch=z9hG4bK"
					+ System.nanoTime() + "\r\nFrom: <" + uri + ">;tag=1\r\nTo: " + to + "\r\nCall-ID: " + callId + "\r\nCSeq: " + ++cseq
					+ " " + method + "\r\nContact: <" + uri + ">\r\nMax-Forwards: 70\r\n" + headers + "Content-Length: 0\r\n\r\n");
		}

		/** The next message whose first line starts so (others are passed over), null after 3 s. */
		String receive(String start) throws Exception {
			try {
				for (;;) {
					DatagramPacket p = new DatagramPacket(new byte[8192], 8192);
					socket.receive(p);
					String text = new String(p.getData(), 0, p.getLength());
					// Other messages, such as NOTIFYs or retransmissions, are passed over.
					if (text.startsWith(start)) return text;
				}
			} catch (SocketTimeoutException e) {
				return null;
			}
		}

		void answer(String request, String status) throws Exception {
			String res = "SIP/2.0 " + status + "\r\n";
			for (String line : request.split("\r\n")) {
				if (line.matches("(Via|From|To|Call-ID|CSeq): .*"))
					res += line + (line.startsWith("To: ") && !line.contains("tag=") ? ";tag=2" : "") + "\r\n";
			}
			send(res + "Contact: <" + uri + ">\r\nContent-Length: 0\r\n\r\n");
		}
	}

	@Test(timeout = 30000)
	public void bareRequests() throws Exception {
		SipPeer alice = local("rAlice");
		String aliceUri = alice.getURI().toString();
		Raw raw = new Raw();
		raw.request("OPTIONS", "<" + aliceUri + ">", "o", "");
		assertNotNull(raw.receive("SIP/2.0 405"));
		// without Expires the default expiry; the Contact names the notifier, where later requests go
		raw.request("SUBSCRIBE", "<" + aliceUri + ">", "s", "Event: presence\r\n");
		String ok = raw.receive("SIP/2.0 200");
		// The 200 carries one second less than SipCore.DEFAULT_EXPIRES.
		assertTrue(ok, ok.contains("Expires: " + (SipCore.DEFAULT_EXPIRES - 1)) && ok.contains("Contact: <" + aliceUri + ">"));
		expect(alice.events, "rAlice SUBSCRIBE " + raw.uri, 1);
		// a refresh in the dialog is answered too
		raw.request("SUBSCRIBE", ok.replaceAll("(?s).*\r\nTo: ([^\r]*).*", "$1"), "s", "Event: presence\r\nExpires: 60\r\n");
		assertNotNull(raw.receive("SIP/2.0 200"));
		// an INVITE without a body is an offer without SDP
		raw.request("INVITE", "<" + aliceUri + ">", "i", "");
		expect(alice.events, "rAlice OFFER " + raw.uri + " no SDP", 1);
		assertNotNull(raw.receive("SIP/2.0 488"));
	}

	@Test(timeout = 30000)
	public void failureAnswers() throws Exception {
		SipPeer alice = local("fAlice");
		Raw raw = new Raw();
		Entity target = SipPeer.target(raw.uri);
		alice.sendMessage("x", target);
		raw.answer(raw.receive("MESSAGE"), "603 Decline");
		expect(alice.events, "fAlice ERROR " + raw.uri + " 603 ", 1);
		// a 503 to a MESSAGE sends no BYE in the subscription dialog with the same entity
		alice.subscribe(target, 6);
		raw.answer(raw.receive("SUBSCRIBE"), "200 OK");
		alice.sendMessage("y", target);
		raw.answer(raw.receive("MESSAGE"), "503 Service Unavailable");
		expect(alice.events, "fAlice ERROR " + raw.uri + " 503 ", 1);
		// null means no BYE came within the 3 s socket timeout.
		assertNull(raw.receive("BYE"));
		// the unsubscribe goes in that dialog
		alice.unsubscribe(target);
		String unsubscribe = raw.receive("SUBSCRIBE");
		// tag=2 is the tag raw gave in its 200, so the unsubscribe is in that dialog.
		assertTrue(unsubscribe, unsubscribe.contains("Expires: 0") && unsubscribe.contains(";tag=2"));
	}
}
