/*
 * Provides the base entity: a tree node with a type, a URI, a location and a local flag. Sending
 * and receiving methods have empty bodies, and priority, tuple id and description return fixed
 * values, leaving these to subclasses such as EntityContainerImpl. Identity follows the URI, so
 * entities with equal URI strings are equal and hash alike.
 */
package jp.ac.tordedor.ec.entity;

import javax.sip.address.SipURI;
import javax.sip.address.URI;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.TreeNodeImpl;

import net.sourceforge.jsdp.SessionDescription;

public class EntityImpl extends TreeNodeImpl implements Entity {

	private EntityType type;

	private URI uri;
	
	private Location location;

	/**
	 * New entities count as local unless a constructor or setLocal says otherwise.
	 */
	private boolean local = true;
	
	/**
	 * Every constructor starts the type at SENSOR; the no-argument EntityContainerImpl constructor
	 * changes it to CONTAINER.
	 */
	public EntityImpl() {
		super();
		type = EntityType.SENSOR;
	}

	public EntityImpl(Entity parent) {
		super(parent);
		type = EntityType.SENSOR;
	}
	
	public EntityImpl(Entity parent, boolean local) {
		super(parent);
		type = EntityType.SENSOR;
		this.local = local;
	}

	public EntityImpl(String name) {
		this.setName(name);
		type = EntityType.SENSOR;
	}

	/**
	 * Names the entity after the user part of the SIP URI, so sensor1@host gives the name sensor1.
	 */
	public EntityImpl(SipURI uri) {
		this();
		this.setName(uri.getUser());
		this.setURI(uri);
	}

	/**
	 * Null when there is no parent or the parent is not a container.
	 */
	public EntityContainer getContainer() {
		TreeNode node=this.getParent();
		if(node instanceof EntityContainer){
			EntityContainer con=(EntityContainer)node;
			return con;
		}
		return null;
	}

	public String getDescription() {
		return null;
	}

	public EntityType getEntityType() {
		return type;
	}

	public float getPriority() {
		return 0.0F;
	}

	public String getTupleId() {
		return null;
	}

	public URI getURI() {
		return uri;
	}

	public void receiveMessage(EntityEvent e) {
	}

	public SessionDescription receiveOffer(EntityEvent e) {
		return null;
	}

	public void sendMessage(String msg) {
	}

	public void sendMessage(String msg, String uri) {
	}

	public void sendMessage(String msg, EntityListener target) {
	}

	public boolean sendOffer(SessionDescription sdp, Entity target) {
		return false;
	}

	public boolean sendOffer(Entity target) {
		return false;
	}

	public void setEntityType(EntityType type) {
		this.type = type;
	}

	public void setPriority(float priority) {
	}

	public void setTupleId(String id) {
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}

	public void receiveAnswer(EntityEvent e) {
	}

	public void receiveBye(EntityEvent e) {

	}
	
	/**
	 * String.valueOf gives "null" for an entity without a URI instead of throwing.
	 */
	public String toString(){
		return String.valueOf(this.getURI());
	}

	public void addedNewEntity(EntityEvent e) {
		
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public void sendMessage(RequestMessage msg) {
		
	}

	public void sendMessage(RequestMessage msg, EntityListener target) {
		
	}

	public boolean sendBye(EntityListener target) {
		return false;
	}
	
	/**
	 * Without a URI, equality falls back to the inherited version. With one, any Entity whose URI
	 * has the same string form is equal, and an object without a URI never is.
	 */
	public boolean equals(Object obj){
		if(this.getURI()==null) 
			return super.equals(obj);
		if(obj instanceof Entity){
			Entity node=(Entity)obj;
			return node.getURI() != null && node.getURI().toString().equals(this.getURI().toString());
		}
		return false;
	}

	/**
	 * Matches equals: entities with equal URI strings get the same hash code.
	 */
	public int hashCode(){
		return (this.getURI()==null) ? super.hashCode() : this.getURI().toString().hashCode();
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}
}
