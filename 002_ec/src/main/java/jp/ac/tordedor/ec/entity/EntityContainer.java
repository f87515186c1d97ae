package jp.ac.tordedor.ec.entity;

import java.util.Map;
import java.util.Set;

/**
 * Entities usually use this interface class when the operate 
 * others.
 * 
 * Entity can send "Message" to others. Infomation and Action Management
 * is operated in this class.
 * 
 */

public interface EntityContainer extends Entity{

	
	public void addEntity(Entity entity);
	
	public Set<Entity> getEntities();
	/**
	 * Looks up by the exact URI string used as the table key, and returns null when that URI is
	 * not registered.
	 */
	public Entity getEntity(String sip_uri);
	
	public Set<Entity> getEntitiesByLocation(String locationId);


	public EntityContainer getContainer(String uri);


	/**
	 * Child containers copy this table when they are built from this container.
	 */
	public Map getEntryTable();



}
