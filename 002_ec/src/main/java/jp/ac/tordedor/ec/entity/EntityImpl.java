package jp.ac.tordedor.ec.entity;

import javax.sip.address.SipURI;
import javax.sip.address.URI;

import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.TreeNodeImpl;

import net.sourceforge.jsdp.SessionDescription;

/**
 * 
 * EntityImpl means each spot sensors or applications. It is the basic
 * implementation of Entity and forms a node of the entity tree.
 * 
 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 * <strong>class invatiant</strong> <br>
 * <br>
 * contains subEntity. <br>
 * subEntities use "message" method.<br>
 * 
 */

public class EntityImpl extends TreeNodeImpl implements Entity {

	private EntityType type;
	private URI uri;
	private jp.ac.tordedor.ec.Location location;

	/**
	 * True unless the (parent, local) constructor or setLocal changes it.
	 */
	private boolean local = true;
	
	public EntityImpl(Entity parent, boolean local) {
		super(parent);
		this.type = EntityType.SENSOR;
		this.local = local;
	}

	public EntityImpl(){
		super();
		this.type = EntityType.SENSOR;

	}
	
	/**
	 * Constructor Method. Set parent Container.
	 *
	 * @param parent : parent Container
	 */
	public EntityImpl(Entity parent){
		super(parent);
		
		this.type = EntityType.SENSOR;
	}
	
	
	
	/**
	 * Entity type is SENSOR in default.
	 * 
	 * @param entityName 
	 */
	public EntityImpl(String entityName){
		super();
		this.setName(entityName);
		this.type = EntityType.SENSOR;
		
	}
	
	
	public EntityImpl(SipURI uri) {
		this();
		this.setName(uri.getUser());
		this.setURI(uri);
	}

	/**
	 * get parent container
	 * 
	 * @return : parent container
	 */
	public EntityContainer getContainer(){

		// Returns null when there is no parent or the parent is not a container.
		TreeNode node = getParent();
		if(node instanceof EntityContainer){
			return (EntityContainer)node;
		}else{
			return null;
		}
		
	}
	
	public String getDescription(){
		return null;
	}

	/**
	 * @return the type
	 */
	public EntityType getEntityType() {
		return type;
	}

	public float getPriority(){
		return 0;
	}

	public String getTupleId(){
		return null;
	}
	
	public URI getURI(){
		return uri;
	}
	
	/**
	 * send message to all community
	 */
	public void sendMessage(String message){
		
	}
	
	/**
	 * send message to other Entity or other Container
	 * 
	 * @param message
	 * @param tarUrl
	 */
	public void sendMessage(String message, String tarUrl){
		
	}
	
	/* (non-Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#sendMessage(java.lang.String, jp.ac.tordedor.ec.entity.EntityListener)
	 */
	public void sendMessage(String message, EntityListener target){
		
	}
	
	public boolean sendOffer(SessionDescription sdp, Entity target) {
		return false;
	}

	public boolean sendOffer(Entity target) {
		return false;
	}

	public void setEntityType(EntityType type){
		this.type = type;
	}
	
	public void setPriority(float priority){
		
	}
	
	public void setTupleId(String tupleId){
		
	}
	
	public void setURI(URI url){
		this.uri = url;
	}


	/* (non-Javadoc)
	 * @see jp.ac.tordedor.ec.entity.EntityListener#receiveMessage(jp.ac.tordedor.ec.entity.EntityEvent)
	 */
	public void receiveMessage(EntityEvent e) {
		
	}

	/* (non-Javadoc)
	 * @see jp.ac.tordedor.ec.entity.EntityListener#receiveOffer(jp.ac.tordedor.ec.entity.EntityEvent)
	 */
	public SessionDescription receiveOffer(EntityEvent e) {
		return null;
	}
	/* (non-Javadoc)
	 * @see jp.ac.tordedor.ec.entity.EntityListener#receiveAnswer(jp.ac.tordedor.ec.entity.EntityEvent)
	 */
	public void receiveAnswer(EntityEvent e) {
		
	}
	
	public String toString(){
		// String.valueOf prints "null" for an entity without a URI instead of throwing.
		return String.valueOf(getURI());
	}
	
	public boolean isLocal(){
		return this.local;
	}
	
	public void setLocal(boolean isLocal){
		this.local = isLocal;
	}

	public void sendMessage(RequestMessage msg) {
		
	}

	public void sendMessage(RequestMessage msg, EntityListener target) {
	
	}

	public void addedNewEntity(EntityEvent e) {
		
	}


	public boolean sendBye(EntityListener target) {
		
		return false;
	}

	public void receiveBye(EntityEvent e) {
		
	}
	
	@Override
	public boolean equals(Object obj){
		// Without a URI, equality is by identity. With one, any Entity whose URI string matches is
		// equal, whatever its class.
		if(getURI() == null) return super.equals(obj);
		
		if(obj instanceof Entity){
			Entity node = (Entity)obj;
			boolean same = node.getURI() != null && node.getURI().toString().equals(getURI().toString());
			return same;
		}else{
			return false;
		}
	}
	
	@Override
	public int hashCode(){
		// Matches equals: the hash comes from the URI string. Changing the URI while the entity is
		// in a HashSet or HashMap key set makes it unfindable there.
		return (getURI() == null) ? super.hashCode() : getURI().toString().hashCode();
	}
	

	public jp.ac.tordedor.ec.Location getLocation() {
		return this.location;
	}
	
	public void setLocation(jp.ac.tordedor.ec.Location location){
		this.location = location;
	}

}
