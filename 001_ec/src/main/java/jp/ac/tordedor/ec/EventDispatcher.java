/*
 * Contract for a component that registers entity listeners and delivers entity events to them.
 */
package jp.ac.tordedor.ec;

import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityListener;

public interface EventDispatcher {
	
	public void addEntityListener(EntityListener listener);
	
	public void dispatchEvent(EntityEvent evt);
	

}
