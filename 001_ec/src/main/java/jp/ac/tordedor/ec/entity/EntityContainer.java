package jp.ac.tordedor.ec.entity;

/**
 * Represents collections of entities to communicate.
 * To maintain these collections entities, it use SIP REGISTER
 * request/response interface. 
 * 
 */
public interface EntityContainer extends Entity{

	/**
	 * Register entity.
	 * An entity must be registered in SIP Network with
	 * some parameters.
	 * @param entity
	 */
	void addEntity(Entity entity);

	/**
	 * List registered entities.
	 * 
	 * @return
	 */
	Entity[] getEntities();

	/**
	 * List entity detail information.
	 * @param target
	 * @return
	 */
	Entity getEntity(String target);
	
	/**
	 * Unlike getEntity, this can return several matches.
	 */
	Entity[] searchEntities(String target);
}
