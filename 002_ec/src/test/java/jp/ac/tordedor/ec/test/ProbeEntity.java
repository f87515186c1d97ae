/*
 * Lets a test operator drive probe entities from standard input and see what they receive. Each
 * probe puts itself in a shared name map in init. A daemon thread, started once when the class
 * loads, reads input lines and sends each to the named probe, or to the tuple space for "tuple".
 * Every event received is printed with its sender's URI.
 */
package jp.ac.tordedor.ec.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.AbstractEntity;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;

import net.sourceforge.jsdp.SdpMessageParser;
import net.sourceforge.jsdp.SessionDescription;

/**
 * An entity for runs of several containers: it prints what it receives, and
 * lines on the node's standard input make it act:
 * <code>NAME send TEXT</code>, <code>NAME sendto URI TEXT</code>,
 * <code>NAME offer URI</code>, <code>NAME bye URI</code>,
 * <code>NAME knows URI</code> (whether its container holds URI), or
 * <code>tuple URI</code> (the tuple space's latest value from URI).
 */
public class ProbeEntity extends AbstractEntity {

	private static final Map<String, ProbeEntity> probes = new HashMap<String, ProbeEntity>();

	static {
		// A name no probe has registered yields null here, and the NullPointerException ends this
		// loop and with it all further input.
		Thread reader = new Thread() {
			public void run() {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						System.in));
				try {
					for (String line; (line = in.readLine()) != null;) {
						// The limit of four keeps spaces in the text, e.g. "a sendto sip:b hi
						// there" gives {"a", "sendto", "sip:b", "hi there"}.
						String[] w = line.trim().split(" ", 4);
						if (w[0].equals("tuple")) {
							System.out.println("tuple "
									+ TupleSpaceAdapter.getInstance().getDataByXML(w[1]));
						} else {
							probes.get(w[0]).act(w);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public void init() {
		probes.put(getName(), this);
	}

	private void act(String[] w) {
		// The third word is looked up for every command; target is null when this container holds
		// no such URI.
		Entity target = w.length > 2 ? getContainer().getEntity(w[2]) : null;
		if (w[1].equals("send")) {
			sendMessage(w[2] + (w.length > 3 ? " " + w[3] : ""));
		} else if (w[1].equals("sendto")) {
			sendMessage(w[3], w[2]);
		} else if (w[1].equals("offer")) {
			sendOffer(sdp(), target);
		} else if (w[1].equals("bye")) {
			sendBye(target);
		} else if (w[1].equals("knows")) {
			System.out.println(getName() + " knows " + w[2] + ": "
					+ (target != null));
		}
	}

	private SessionDescription sdp() {
		// Its o= user is this probe's name, so the receiver's printout shows who built the offer
		// or answer.
		return SdpMessageParser.getSessionDescription("v=0\r\no=" + getName()
				+ " 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\n"
				+ "t=0 0\r\nm=audio 40000 RTP/AVP 0\r\n");
	}

	private void print(String what, EntityEvent e) {
		System.out.println(getName() + " got " + what + " from "
				+ ((Entity) e.getSource()).getURI());
	}

	@Override
	public void receiveMessage(EntityEvent e) {
		print("MESSAGE " + e.getMessage(), e);
	}

	@Override
	public SessionDescription receiveOffer(EntityEvent e) {
		print("OFFER o=" + e.getSessionDescription().getOrigin().getUser(), e);
		// The returned description is the answer sent back to the offerer.
		return sdp();
	}

	@Override
	public void receiveAnswer(EntityEvent e) {
		print("ANSWER o=" + e.getSessionDescription().getOrigin().getUser(), e);
	}

	@Override
	public void receiveBye(EntityEvent e) {
		print("BYE", e);
	}
}
