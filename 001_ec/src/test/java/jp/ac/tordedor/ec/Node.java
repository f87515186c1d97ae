package jp.ac.tordedor.ec;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.ac.tordedor.ec.dht.Chord;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.entity.EntityType;
import jp.ac.tordedor.ec.sip.SipCore;

/**
 * A node driven through EntityCollaborator, for tests: args are the DHT port, the SIP
 * port and optionally the node to join (host, port). Commands on standard input:
 * "add name keyword...", "search keyword", "remove uri", "entities"; each answer ends
 * with "end".
 */
public class Node {

	public static void main(String[] args) throws Exception {
		EntityCollaborator ec = EntityCollaborator.getInstance();
		// Must be set before initiateSipCore, which uses the port.
		SipCore.PORT = Integer.valueOf(args[1]);
		ec.initiateSipCore();
		if (args.length > 2) {
			// Chord.PORT is set only when joining; a lone node passes its port to initiateDHT.
			Chord.PORT = Integer.valueOf(args[0]);
			ec.initiateDHT(args[2], Integer.valueOf(args[3]));
		} else {
			ec.initiateDHT(Integer.valueOf(args[0]));
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			// Words are split on single spaces. "add", "search" and "remove" each need a second
			// word.
			String[] w = line.split(" ");
			if (w[0].equals("add")) {
				Entity e = new EntityImpl();
				e.setName(w[1]);
				e.setEntityType(EntityType.SENSOR);
				for (int i = 2; i < w.length; i++) {
					e.addKeyword(w[i]);
				}
				System.out.println(ec.addEntity(e) + " " + e.getURI());
			} else if (w[0].equals("search")) {
				for (Entity e : ec.searchEntities(w[1])) {
					String uri = e.getURI().toString();
					System.out.println("hit " + uri + " "
							+ (e == ec.getEntity(uri) ? "live" : e.isLocal() ? "copy" : "remote"));
				}
			} else if (w[0].equals("remove")) {
				// Prints true or false, which ask keeps.
				System.out.println(ec.removeEntity(ec.getEntity(w[1])));
			} else if (w[0].equals("entities")) {
				for (Entity e : ec.getEntities()) {
					System.out.println("entity " + e.getURI());
				}
			}
			// Printed after every line, even an unknown command, so ask never waits out its
			// timeout.
			System.out.println("end");
		}
		// Ends the JVM once stdin closes, whatever threads are still running.
		System.exit(0);
	}
}
