package jp.ac.tordedor.ec.entity;

/**
 * EventDispatcher is a interface class. This class only lists two
 * important methods. One is "addEntityListener method". This method is 
 * adding interested class in the EventDispatcher.
 * Another is "dispatchEvent method", which dispatches event class 
 * to listeners (clients). When this method will be called, the
 * dispatcher calls the matching receive method of each listener.
 * 
 * 
 */

public interface EventDispatcher {

	
	public abstract void addEntityListener(EntityListener listener);
	
	
	/**
	 * Implementations pick the receive method of each listener from the event type.
	 */
	public abstract void dispatchEvent(EntityEvent evt);
}
