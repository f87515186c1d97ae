/*
 * Reads up to four positional arguments: bootstrap address, bootstrap port, Chord port and SIP
 * port. After starting SIP, a node given a bootstrap address joins that ring and then loads its
 * entities. Without one it loads entities first, so they are buffered, then searches the subnet
 * for a peer.
 */
package jp.ac.tordedor.ec;

import jp.ac.tordedor.ec.dht.Chord;
import jp.ac.tordedor.ec.sip.SipCore;

public class Main {

	/*
	 * 起動時オプション
	 * 0・・・joinTarget IPアドレス
	 * 1・・・joinTargetのポート
	 * 2・・・P2P通信のポート指定 ( defaultPORT=3997 )
	 * 3・・・SIP通信のポート指定
	 */
	public static void main(String args[]) {

		EntityCollaborator ec = EntityCollaborator.getInstance();
		String bootstrapURI = null;
		int bootstrapPort = Chord.PORT;
		if (args.length > 0) {
			bootstrapURI = args[0];
		}

		if (args.length > 1) {
			bootstrapPort = Integer.valueOf(args[1]);
		}

		if (args.length > 2) {
			// Must be set before any Chord.init, which reads PORT when binding.
			Chord.PORT = Integer.valueOf(args[2]);
		}

		if (args.length > 3) {
			SipCore.PORT = Integer.valueOf(args[3]);
		}
		
		try {
			
			ec.initiateSipCore();
			if (bootstrapURI != null) {
				ec.initiateDHT(bootstrapURI, bootstrapPort);
				ec.initEntities();
			} else {
				ec.initEntities();
				ec.findPeer();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
