package jp.ac.tordedor.ec.sip;

import java.util.List;

import javax.sip.RequestEvent;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.entity.EntityType;
import jp.ac.tordedor.ec.sip.pidf.PIDFData;
import jp.ac.tordedor.ec.sip.pidf.PIDFParserImpl;
import jp.ac.tordedor.ec.sip.pidf.Tuple;

/**
 * Handles the requests of one SIP method: answers them and dispatches what
 * they carry as {@link jp.ac.tordedor.ec.entity.EntityEvent}s.
 */
abstract class MethodDelegate {

	protected SipCore core;

	protected EventDispatcher dispatcher;

	/**
	 * Handles a request.
	 * 
	 * @param evt the request event
	 * @return true if it was handled
	 */
	public abstract boolean forward(RequestEvent evt);

	/**
	 * Makes the remote entities a PIDF document describes.
	 * 
	 * @param data the PIDF document
	 * @return element 0: the presentity, a remote container; then one remote
	 *         entity per tuple (a remote container for type CONTAINER), each
	 *         a child of element 0
	 */
	protected Entity[] makeEntitiesFromPIDF(PIDFData data) throws Exception {
		List<Tuple> tuples = data.getTuples();
		Entity[] entities = new Entity[tuples.size() + 1];
		entities[0] = PIDFParserImpl.getInatance().makeEntityContainerFromPIDF(
				data);
		for (int i = 0; i < tuples.size(); i++) {
			Tuple tuple = tuples.get(i);
			String name = (String) tuple.getExtension("name");
			EntityType type = EntityType.valueOf((String) tuple
					.getExtension("type"));
			Entity entity = (type == EntityType.CONTAINER) ? new EntityContainerImpl(
					name) : new EntityImpl(name);
			entity.setURI(tuple.contact);
			entity.setEntityType(type);
			entity.setLocal(false);
			entities[0].addChild(entity);
			entities[i + 1] = entity;
		}
		return entities;
	}
}
