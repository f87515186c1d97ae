/*
 * Callbacks FindPeer invokes with a lookup outcome: findPeer on SUCCESS, peerNotFound on FAIL.
 */
package jp.ac.tordedor.ec.dht;

import java.util.EventListener;

public interface LookupListener extends EventListener {

	public void findPeer(LookupEvent evt);

	public void peerNotFound(LookupEvent evt);
}
