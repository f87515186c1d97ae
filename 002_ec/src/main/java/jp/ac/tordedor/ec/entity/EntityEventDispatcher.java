/*
 * A single shared instance keeps the registered listeners and hands each dispatched event to every
 * one of them, in the order they were added, calling the receive method that matches the event's
 * type.
 */
package jp.ac.tordedor.ec.entity;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * EventDispatcher is a class which implements Singleton Pattern.
 * It dispatch events to clients.
 * 
 */

public class EntityEventDispatcher implements jp.ac.tordedor.ec.EventDispatcher {
	
	/**
	 * Created eagerly at class load, so getInstance never returns null and all callers share one
	 * listener list.
	 */
	private static EntityEventDispatcher instance = new EntityEventDispatcher();
	
	private List<EntityListener> listeners;
	
	private EntityEventDispatcher(){
		this.listeners = new Vector<EntityListener>();
	}
	
	public static EntityEventDispatcher getInstance(){
		return instance;
	}
	
	public void addEntityListener(EntityListener listener){
		listeners.add(listener);
	}
	
	public void dispatchEvent(EntityEvent evt){
		EntityListener listener = null;
		for(Iterator iterator = listeners.iterator(); iterator.hasNext();){
			listener = (EntityListener)iterator.next();

			switch(evt.getEventType()){
			
			case MESSAGE:
				listener.receiveMessage(evt);
				break;
			case OFFER:
				// The description returned by receiveOffer is discarded here.
				listener.receiveOffer(evt);
				break;
			case ADD:
				listener.addedNewEntity(evt);
				break;
			case REGISTER:
				listener.addedNewEntity(evt);
				break;
			case SUBSCRIBE:
				listener.addedNewEntity(evt);
				break;
			case NOTIFY:
				listener.addedNewEntity(evt);
				break;
			case ANSWER: 
				listener.receiveAnswer(evt);
				break;
			case BYE:
				listener.receiveBye(evt);
				break;
			// INIT, LOCATION, IMAGE and ACK have no case and fall back to receiveMessage.
			default:
					listener.receiveMessage(evt);
					break;
			}
				
		}
		
	}

}
