package jp.ac.tordedor.ec.sip;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

import jp.ac.tordedor.ec.EntityCollaborator;
import jp.ac.tordedor.ec.entity.AbstractEntity;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;

/**
 * Test helper: an entity that prints (and keeps) every event it receives as
 * "name TYPE sourceURI text", and answers an offer with the offered SDP.
 * Its main is a node: {@code SipPeer sipPort name...} starts SIP on sipPort, adds one
 * entity per name, prints "ready", then runs stdin lines "name command [uri] [text]":
 * message uri text, send text, offer uri [none], bye uri, subscribe uri expires, unsubscribe uri.
 */
public class SipPeer extends AbstractEntity {
	/**
	 * One audio line with payload 0; it only has to parse as SDP.
	 */
	static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
			+ "m=audio 40000 RTP/AVP 0\r\n";
	final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public SipPeer(String name) {
		setName(name);
	}

	private void log(String type, EntityEvent e, String text) {
		String line = getName() + " " + type + " " + ((Entity) e.getSource()).getURI() + " " + text;
		System.out.println(line);
		events.add(line);
	}

	public void receiveMessage(EntityEvent e) { log("MESSAGE", e, e.getMessage()); }
	/**
	 * The offered SDP comes back as the answer.
	 */
	public SessionDescription receiveOffer(EntityEvent e) { log("OFFER", e, sdp(e)); return e.getSessionDescription(); }
	public void receiveAnswer(EntityEvent e) { log("ANSWER", e, sdp(e)); }
	public void receiveBye(EntityEvent e) { log("BYE", e, ""); }
	public void receiveSubscribe(EntityEvent e) { log("SUBSCRIBE", e, ""); }
	public void receiveNotify(EntityEvent e) { log("NOTIFY", e, ""); }
	public void expired(EntityEvent e) { log("REMOVE", e, ""); }
	public void receiveErrorResponse(EntityEvent e) { log("ERROR", e, e.getStatusCode() + " " + e.getMessage()); }

	private static String sdp(EntityEvent e) {
		return e.getSessionDescription() == null ? "no SDP" : "SDP";
	}

	static SessionDescription offer() throws Exception {
		return SdpFactory.getInstance().createSessionDescription(SDP);
	}

	/** The local entity of that URI, else a remote one. */
	static Entity target(String uri) throws ParseException {
		// A local entity is looked up first, so local targets are reached inside this JVM.
		Entity entity = EntityCollaborator.getInstance().getEntity(uri);
		if (entity == null) {
			entity = new EntityImpl(uri);
			entity.setLocal(false);
		}
		return entity;
	}

	public static void main(String[] args) {
		try {
			node(args);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void node(String[] args) throws Exception {
		EntityCollaborator ec = EntityCollaborator.getInstance();
		ec.initiateSipCore(Integer.parseInt(args[0]));
		Map<String, SipPeer> peers = new HashMap<String, SipPeer>();
		for (int i = 1; i < args.length; i++) {
			peers.put(args[i], new SipPeer(args[i]));
			ec.addEntity(peers.get(args[i]));
		}
		System.out.println("ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// The two appended spaces make the split always give four words, and the limit keeps
			// the text whole, with its spaces, in w[3]. Example: "bob message sip:a hi alice"
			// gives w[2] = "sip:a" and arg = "hi alice".
			String[] w = (line + "  ").split(" ", 4);
			SipPeer self = peers.get(w[0]);
			String cmd = w[1], arg = w[3].trim();
			// "send" has no URI, so w[2] is joined back into the text. For "offer", any fourth
			// word sends no SDP. Any other command unsubscribes. An unknown name throws and ends
			// the loop, and main prints the trace.
			boolean ok = cmd.equals("send") ? self.sendMessage((w[2] + " " + arg).trim())
					: cmd.equals("message") ? self.sendMessage(arg, target(w[2]))
					: cmd.equals("offer") ? self.sendOffer(arg.length() == 0 ? offer() : null, target(w[2]))
					: cmd.equals("bye") ? self.sendBye(target(w[2]))
					: cmd.equals("subscribe") ? self.subscribe(target(w[2]), Integer.parseInt(arg))
					: self.unsubscribe(target(w[2]));
			// Each command is echoed with its result.
			System.out.println(line + " -> " + ok);
		}
	}
}
