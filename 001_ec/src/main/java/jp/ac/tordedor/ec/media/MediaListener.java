package jp.ac.tordedor.ec.media;

import java.util.EventListener;

/**
 * Listener class for media-specific events. 
 *
 */
public interface MediaListener extends EventListener {
	/**
	 * receiveMedia fires once RTP data has arrived; terminateMedia fires on every close.
	 */
	void receiveMedia(MediaReceiveEvent evt);
	void terminateMedia(MediaReceiveEvent evt);
}
