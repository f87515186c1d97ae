package jp.ac.tordedor.ec.media;

import java.util.EventObject;

/**
 * Event class for media-specific events.
 */
public class MediaReceiveEvent extends EventObject {

	public static enum EventType{
		RECEIVE, 
		TERMINATE;
	}
	
	/**
	 * Read by MediaReceiver.dispatchEvent to pick the callback; the constructor always overwrites
	 * this default.
	 */
	EventType type = EventType.RECEIVE;
	
	private static final long serialVersionUID = 3835120266428215231L;

	/**
	 * 
	 * @param source
	 * @param type
	 */
	public MediaReceiveEvent(Object source, EventType type) {
		super(source);
		this.type = type;
	}
}
