package jp.ac.tordedor.ec.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;

import javax.sip.message.Request;

import net.sourceforge.jsdp.SessionDescription;

/**
 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 * EntityEvent is the event class. All Entities are noticed when this event
 * is occured. EntityEvent holds the event source, which indicates who emits 
 * the event. EntityEvent also holds the message, information about the event.
 * 
 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 * <strong>class invatiant</strong> <br> <br>
 * 
 * every subclass needs source and its name. 
 * 
 * 
 */


public class EntityEvent extends EventObject {

	private static final long serialVersionUID = -5024101656766992758L;
	/**
	 * Stays null for events built by the REGISTER and NOTIFY constructors.
	 */
	private EntityListener target;

	private String message;
	

	private SessionDescription sdp;

	private Request request;
	
	private EventType type;
	
	

	public static enum EventType{MESSAGE, LOCATION, INIT, REGISTER, OFFER, ADD,ANSWER, IMAGE, BYE, SUBSCRIBE, NOTIFY ,ACK};
	/**
	 * Only addEntity sets this in the code shown; receivers then deliver to every child.
	 */
	private boolean broadcast = false;

	/** the listeners this event has already been delivered to */
	private Collection<EntityListener> vias = new ArrayList<EntityListener>();
	
	/**
	 * constructor of a REGISTER event for a container.
	 * 
	 * @param source : source of that Container
	 */
	public EntityEvent(EntityContainer source){
		// Creates a REGISTER event with no target and a null message.
		super(source);
		type = EntityEvent.EventType.REGISTER;
	}
	
	
	/**
	 * The source is the array itself, and receivers cast getSource() to Entity[]. To send a
	 * SUBSCRIBE, call setEventType after construction.
	 */
	public EntityEvent(Entity[] entities) {
		super(entities);
		type = EventType.NOTIFY;
	}


	public EntityEvent(EntityListener target, Entity source, EventType type){
		// Uses an empty message, not null.
		this("",target, source, type);
	}
	
	/**
	 * constructor of EntityEvent with an explicit event type.
	 * 
	 * @param source
	 */
	public EntityEvent(String message, EntityListener target, Entity source, EventType type){
		// java.util.EventObject throws IllegalArgumentException for a null source.
		super(source);
		this.message = message;
		this.target = target;
		this.type = type;
	}

	
	/**
	 * constructor of EntityEvent. This constructor is used when message between modules will be
	 * transfered.
	 *  
	 * @param message : message which will be transfered.
	 * @param source  : source who creat EntityEvent.
	 */
	public EntityEvent(String message, EntityListener target, Entity source){
		super(source);
		this.message = message;
		this.target = target;
		type  = EventType.MESSAGE;
	}
	
	
	public EntityEvent(SessionDescription sdp, EntityListener target, Entity source) {
		// The chained constructor sets MESSAGE, so the type is overwritten with OFFER afterwards.
		this("", target, source);
		type = EventType.OFFER;
		this.sdp = sdp;
	}


	/**
	 * returns target of the event.
	 * 
	 * @return the target entity
	 */
	public EntityListener getTarget(){
		return this.target;
	}
	
	/**
	 * returns event message.
	 * 
	 * @return event message
	 */
	public String getMessage() {
		return this.message;
	}

	/**
	 * set the message in this EntityEvent.
	 * 
	 * @param message :this message is what you want to transfer.
	 */
	public void setMessage(String message) {
		this.message = message;
	}
	
	public SessionDescription getSessionDescription(){
		return this.sdp;
	}


	public EventType getEventType() {
		return type;
	}
	
	public void setEventType(EventType type){
		this.type = type;
	}


	public Request getRequest() {
		
		return request;
	}
	
	public void setRequest(Request req){
		this.request = req;
	}

	
	public boolean isBroadcast(){
		return broadcast;
	}
	
	public void setBroadcast(boolean broadcast){
		this.broadcast = broadcast;
	}


	/**
	 * Returns the live collection, not a copy.
	 */
	public Collection<EntityListener> getVias() {
		return vias;
	}

	public void addVia(EntityListener via) {
		vias.add(via);
	}


	@Override
	public String toString() {
		StringBuilder str = new StringBuilder("Target ").append(":").append(target);
		str.append(", ").append("Type ").append(":").append(type.toString());
		
		return str.toString();
	}
	
	
	
}
