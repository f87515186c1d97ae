package jp.ac.tordedor.ec.entity;

import java.util.EventListener;

import javax.sdp.SessionDescription;

/**
 * Listener class for entity-specific events. 
 *
 */
public interface EntityListener extends EventListener {

	/**
	 * Each callback handles one kind of incoming entity message; only receiveOffer returns a value
	 * to the sender.
	 */
	void receiveMessage(EntityEvent e);
	
	/** 
	 * @return	the session description sent back in answer to the offer
	 */
	SessionDescription receiveOffer(EntityEvent e);
	
	
	void receiveAnswer(EntityEvent e);
	
	void receiveBye(EntityEvent e);

	void receiveAck(EntityEvent e);
	
	void receiveErrorResponse(EntityEvent e);
	
	
	void expired(EntityEvent evt);
	
	void receiveNotify(EntityEvent entityEvent);
	
	
	void receiveSubscribe(EntityEvent entityEvent);
}
