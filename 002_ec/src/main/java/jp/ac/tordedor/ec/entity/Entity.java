package jp.ac.tordedor.ec.entity;

import javax.sip.address.URI;

import jp.ac.tordedor.ec.TreeNode;

import net.sourceforge.jsdp.SessionDescription;

/**
 * Entity class is a class which has "message" method, "offer" method...
 * Entity class can be regarded as an abstruct class of entity classes.
 * 
 * Entity class has nodelike recursive structure. so each entities have relationships with 
 * entities in upper and lower side.
 * 
 * 
 */

public interface Entity extends TreeNode, EntityListener {
	
	
	/**
	 * EntityImpl always returns false from both sendOffer methods, so callers cannot count on an
	 * offer having been sent.
	 */
	public boolean sendOffer(SessionDescription sdp, Entity entity);
	public boolean sendOffer(Entity entity);
	public void sendMessage(String message);

	/**
	 * 
	 * @param message
	 * @param url - sipul of dst ex) "sip:alice@example.com:xxxx"
	 */
	public void sendMessage(String message, String url);
	
	
	/**
	 * The target is a listener, not a URI, so the message can reach any EntityListener, including
	 * a container.
	 */
	public void sendMessage(String message, EntityListener target);

	public boolean sendBye(EntityListener target);

	
	
	public EntityType getEntityType();
	public void setEntityType(EntityType type);
	
	public EntityContainer getContainer();
	
	public void setURI(URI url);
	public URI getURI();
	public void setTupleId(String sip_uri);
	public String getTupleId();
	
	public void setPriority(float priority);
	public float getPriority();
	
	public String getDescription();

	/**
	 * A container that is not local ignores incoming messages and does not dispatch INIT when it
	 * first gets a parent.
	 */
	public boolean isLocal();
	public void setLocal(boolean local);

	
	public jp.ac.tordedor.ec.Location getLocation();
	
	public void setLocation(jp.ac.tordedor.ec.Location loc);


	
}
