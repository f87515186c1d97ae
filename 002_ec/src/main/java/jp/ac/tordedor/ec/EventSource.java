/*
 * Base class for plugins that produce events. Main calls the abstract init with the local
 * container and the plugin's own properties, then registers the plugin as a listener. The listener
 * callbacks are empty defaults for subclasses to override.
 */
package jp.ac.tordedor.ec;

import java.util.Properties;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityListener;

import net.sourceforge.jsdp.SessionDescription;

public abstract class EventSource implements EntityListener {

	/**
	 * Each instance starts with the shared tuple-space adapter singleton as its dispatcher, the
	 * same object Main registers the local container on.
	 */
	protected EventDispatcher dispatcher = TupleSpaceAdapter.getInstance();

	public abstract void init(EntityContainer container, Properties prop)
			throws Exception;

	public EventDispatcher getEventDispatcher() {

		return dispatcher;
	}

	public void addedNewEntity(EntityEvent e) {
	}

	public void receiveAnswer(EntityEvent e) {
	}

	public void receiveBye(EntityEvent e) {
	}

	public void receiveMessage(EntityEvent e) {
	}

	/**
	 * By default no session description is given in reply to an offer.
	 */
	public SessionDescription receiveOffer(EntityEvent e) {
		return null;
	}

}
