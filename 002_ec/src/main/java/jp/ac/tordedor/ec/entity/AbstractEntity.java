package jp.ac.tordedor.ec.entity;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;

import net.sourceforge.jsdp.SessionDescription;

import org.apache.log4j.Logger;

/**
 * Base class of the entities a user writes. Its sends are dispatched as
 * {@link EntityEvent}s through the tuple space, which stores them and hands
 * them to the container (and so to the other entities and over SIP).
 */
public abstract class AbstractEntity extends EntityImpl {

	private static Logger logger = Logger.getLogger(AbstractEntity.class);

	private EventDispatcher dispatcher = TupleSpaceAdapter.getInstance();

	/**
	 * Called once when the entity has been built and configured
	 * (by {@link EntityConfigParser}); override it to set the entity up.
	 */
	public void init() {
	}

	/**
	 * Sends a message to every entity of the container.
	 */
	@Override
	public void sendMessage(String msg) {
		EntityEvent e = new EntityEvent(msg, getContainer(), this);
		e.setBroadcast(true);
		dispatcher.dispatchEvent(e);
	}

	/**
	 * Sends a message to the entity the container knows under the URI.
	 */
	@Override
	public void sendMessage(String msg, String uri) {
		Entity target = getContainer().getEntity(uri);
		if (target == null) {
			logger.warn("No such entity :" + uri);
			return;
		}
		sendMessage(msg, target);
	}

	@Override
	public void sendMessage(String msg, EntityListener target) {
		dispatcher.dispatchEvent(new EntityEvent(msg, target, this));
	}

	@Override
	public boolean sendOffer(SessionDescription sdp, Entity target) {
		dispatcher.dispatchEvent(new EntityEvent(sdp, target, this));
		return true;
	}

	@Override
	public boolean sendOffer(Entity target) {
		return sendOffer(null, target);
	}

	@Override
	public boolean sendBye(EntityListener target) {
		dispatcher.dispatchEvent(new EntityEvent(target, this,
				EntityEvent.EventType.BYE));
		return true;
	}
}
