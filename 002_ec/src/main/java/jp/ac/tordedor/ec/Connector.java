/*
 * Contract for sending an entity event, which gives a boolean result, and for binding to an entity
 * container.
 */
package jp.ac.tordedor.ec;

import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityException;

public interface Connector {

	public boolean send(EntityEvent e) throws EntityException;

	public void setEntityContainer(EntityContainer con);

}
