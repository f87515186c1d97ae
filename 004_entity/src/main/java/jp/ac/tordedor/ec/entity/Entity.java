/*
 * Declares the contract for a node in the entity tree that also listens for entity events. Such a
 * node sends offers, messages and byes to other entities, exposes its type, SIP URI, tuple id,
 * priority, location and local flag, and reaches its enclosing container.
 */
package jp.ac.tordedor.ec.entity;

import javax.sip.address.URI;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.TreeNode;

import net.sourceforge.jsdp.SessionDescription;

public interface Entity extends TreeNode, EntityListener {

	public boolean sendOffer(SessionDescription sdp, Entity target);

	public boolean sendOffer(Entity target);

	public void sendMessage(String msg);

	public void sendMessage(String msg, String uri);

	public void sendMessage(String msg, EntityListener target);

	public boolean sendBye(EntityListener target);

	public EntityType getEntityType();

	public void setEntityType(EntityType type);

	public EntityContainer getContainer();

	public void setURI(URI uri);

	public URI getURI();

	public void setTupleId(String id);
	
	public String getTupleId();
	
	public void setPriority(float priority);
	
	public float getPriority();
	
	public String getDescription();
	
	public boolean isLocal();

	public void setLocal(boolean local);

	public Location getLocation();

	public void setLocation(Location location);
}
