package jp.ac.tordedor.ec.entity;

/**
 * EntityException holds a message describing an entity error.
 * 
 */

public class EntityException extends Exception{

	
	
	/**
	 * Checked exception, so callers must catch or declare it.
	 */
	public EntityException(String msg) { 
		super(msg);
	}


}
