/*
 * Implements a container entity that keeps a table from URI strings to listeners next to its tree
 * children, and routes incoming events to the child whose URI matches the event target. Adding
 * entities, attaching to a parent and receiving REGISTER, ADD or NOTIFY events fill the table, and
 * removeChild clears entries from it. Several of these paths publish an EntityEvent through the
 * shared TupleSpaceAdapter instance. For a local container, getEntities reads the table rather
 * than the child list, so entries learned from other containers appear there too.
 */
package jp.ac.tordedor.ec.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sip.address.URI;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;

import net.sourceforge.jsdp.SessionDescription;

import org.apache.log4j.Logger;

public class EntityContainerImpl extends EntityImpl implements EntityContainer {

	/**
	 * Keyed by the string form of each entry's URI, so a second entry with the same URI replaces
	 * the first. It can hold listeners that are not tree children, such as external containers.
	 */
	protected Map<String, EntityListener> table;

	private static Logger logger = Logger.getLogger(EntityContainerImpl.class);

	/**
	 * Events go out through this shared instance; receiveOffer fetches the same instance again
	 * locally.
	 */
	private TupleSpaceAdapter dispatcher = TupleSpaceAdapter.getInstance();

	public EntityContainerImpl() {
		table = new HashMap<String, EntityListener>();
		setEntityType(EntityType.CONTAINER);
	}

	public EntityContainerImpl(String name) {
		this();
		setName(name);
	}

	/**
	 * Sets con as parent, copies every entry of con's table, then adds con itself under its URI,
	 * so con must already have a URI. Finally it publishes an ADD event built from con and this
	 * container.
	 */
	public EntityContainerImpl(String name, EntityContainer con) {
		super(con);
		setName(name);
		table = new HashMap<String, EntityListener>();
		Map temp = con.getEntryTable();
		for (Object key : temp.keySet()) {
			table.put((String) key, (EntityListener) temp.get(key));
		}
		addEntry(con.getURI(), con);
		EntityEvent evt = new EntityEvent(con, this, EntityEvent.EventType.ADD);
		dispatcher.dispatchEvent(evt);
	}

	/**
	 * Registers e both as a tree child and in the table, so e needs a URI first. The broadcast ADD
	 * event is built from the parent container when there is one, otherwise from this container.
	 */
	public void addEntity(Entity e) {
		super.addChild(e);
		addEntry(e.getURI(), e);
		EntityContainer target = ((this.getParent() != null) ? (EntityContainer) this
				.getParent()
				: this);
		if (target == null)
			return;
		EntityEvent evt = new EntityEvent(target, e, EntityEvent.EventType.ADD);
		evt.setBroadcast(true);
		dispatcher.dispatchEvent(evt);
	}

	/**
	 * Checks, in order, this container's own URI, its parent container's URI, then the table. A
	 * table entry that is a plain entity rather than a container gives null.
	 */
	public EntityContainer getContainer(String uri) {
		if (uri.equals(getURI().toString())) {
			return this;
		} else {
			if (hasParent()) {
				EntityContainer con = this.getContainer();
				if (con.getURI().toString().equals(uri)) {
					return con;
				}
			}
			Entity e = this.getEntity(uri);
			if (e instanceof EntityContainer) {
				EntityContainer con=(EntityContainer)e;
				return con;
			}
		}
		return null;
	}

	/**
	 * A local container answers from the table, so external entries are included; a non-local one
	 * answers from its tree children only. Either way the result is a new set, so changing it
	 * leaves the container as it was.
	 */
	public Set<Entity> getEntities() {
		if (isLocal()) {
			Set<String> keys = table.keySet();
			Set<Entity> entities = new HashSet<Entity>();
			for (String key : keys) {
				entities.add((Entity) table.get(key));
			}
			return entities;
		} else {
			Set<TreeNode> nodes = super.getChildNodes();
			Set<Entity> entities = new HashSet<Entity>();
			for (TreeNode node : nodes) {
				entities.add((Entity) node);
			}
			return entities;
		}
	}

	public Set<Entity> getEntitiesByLocation(String location) {
		return null;
	}

	/**
	 * Looks only in the table, keyed by the URI string; an unknown URI gives null.
	 */
	public Entity getEntity(String sip_uri) {
		Entity entity = (Entity) table.get(sip_uri);
		return entity;
	}

	/**
	 * A non-local container ignores every event. A local one forwards MESSAGE events, does nothing
	 * on INIT or ACK, and rejects any other type with UnsupportedOperationException.
	 */
	public void receiveMessage(EntityEvent e) {
		if (!this.isLocal())
			return;
		switch (e.getEventType()) {
		case MESSAGE:
			procMessage(e);
			break;
		case INIT: {

		}
			break;
		case ACK: {

		}
			break;
		default:
			throw new UnsupportedOperationException(e.getEventType()
					+ " is not Supported.");
		}
	}

	/**
	 * A broadcast, or a message aimed at this container, goes to every child. Otherwise only
	 * children equal to the target receive it, and EntityImpl.equals compares URI strings.
	 */
	private void procMessage(EntityEvent e) {
		Entity target = (Entity) e.getTarget();
		if (e.isBroadcast() || target.equals(this)) {
			for (TreeNode node : getChildNodes()) {
				EntityListener listener = (EntityListener) node;
				listener.receiveMessage(e);
			}
		} else {
			for (TreeNode node : getChildNodes()) {
				if (node instanceof Entity) {
					Entity entity = (Entity) node;
					if (entity.equals(target)) {
						entity.receiveMessage(e);
					}
				}
			}
		}
	}

	/**
	 * Hands the offer to the first child equal to the target. When that child returns a session
	 * description, it is wrapped in an ANSWER event built from the answer, the original source and
	 * that child, given the original request, and dispatched. When there is no matching child or
	 * no answer, nothing is dispatched.
	 */
	public SessionDescription receiveOffer(EntityEvent e) {
		Entity target = (Entity) e.getTarget();
		Set<TreeNode> nodes = this.getChildNodes();
		SessionDescription sdp = null;
		Entity entity = null;
		for (TreeNode node : nodes) {
			entity = (Entity) node;
			if (entity.equals(target)) {
				sdp = entity.receiveOffer(e);
				break;
			}
		}
		if (sdp == null)
			return null;
		Entity source = (Entity) e.getSource();
		EntityEvent evt = new EntityEvent(sdp, source, entity);
		evt.setEventType(EntityEvent.EventType.ANSWER);
		evt.setRequest(e.getRequest());
		EventDispatcher dispatcher = TupleSpaceAdapter.getInstance();
		dispatcher.dispatchEvent(evt);
		return null;
	}

	/**
	 * Only the first child equal to the target receives the answer; receiveBye below routes BYE
	 * the same way.
	 */
	public void receiveAnswer(EntityEvent e) {
		Entity target = (Entity) e.getTarget();
		Set<TreeNode> nodes = this.getChildNodes();
		for (TreeNode node : nodes) {
			Entity entity = (Entity) node;
			if (entity.equals(target)) {
				entity.receiveAnswer(e);
				break;
			}
		}
	}

	public void receiveBye(EntityEvent e) {
		Entity target = (Entity) e.getTarget();
		Set<TreeNode> nodes = this.getChildNodes();
		Entity entity = null;
		for (TreeNode node : nodes) {
			entity = (Entity) node;
			if (entity.equals(target)) {
				entity.receiveBye(e);
				break;
			}
		}
	}

	/**
	 * Events whose source is this container are ignored, so it never stores itself. REGISTER
	 * stores the source container and ADD stores the source entity. NOTIFY, which SUBSCRIBE also
	 * reaches, expects an array of entities.
	 */
	public void addedNewEntity(EntityEvent evt) {
		if (evt.getSource().equals(this))
			return;
		switch (evt.getEventType()) {
		case REGISTER:
			EntityContainer e = (EntityContainer) evt.getSource();
			logger.info("Add External EntityContainer :" + e.getURI());
			addEntry(e.getURI(), e);
			break;
		case ADD:
			if (evt.getSource() instanceof Entity) {
				Entity source = (Entity) evt.getSource();
				addEntry(source.getURI(), source);
				logger.info("Add Entity :" + source.getURI());
				informToEntities();
				break;
			}
		case SUBSCRIBE:

		case NOTIFY:
			Entity[] entities = (Entity[]) evt.getSource();
			for (Entity entity : entities) {
				// The key check keeps an existing entry for the same URI from being replaced, and
				// the equals check skips this container.
				if (!(table.containsKey(entity.getURI().toString()))
						&& !entity.equals(this)) {
					addEntry(entity.getURI(), entity);
					logger.info("Add External Entity :" + entity.getURI());
					informToEntities();
				}
			}
			break;
		}
	}

	private void informToEntities() {

	}

	/**
	 * Keys by uri.toString(), so uri must be non-null; an existing entry under the same key is
	 * overwritten.
	 */
	private void addEntry(URI uri, EntityListener listener) {
		table.put(uri.toString(), listener);
	}

	/**
	 * True only when an entry was present under that key.
	 */
	private boolean removeEntry(String name) {
		if (table.remove(name) != null)
			return true;
		else
			return false;
	}

	public Map getEntryTable() {
		return table;
	}
	
	/**
	 * The first parent is attached as usual and, for a local container only, triggers an INIT
	 * event built from the new parent and this container. A later call also stores the new parent
	 * in the table before reparenting, so that parent needs a URI.
	 */
	public void setParent(TreeNode node) {
		if (this.getParent() == null) {
			super.setParent(node);
			if (!this.isLocal())
				return;
			EntityEvent evt = new EntityEvent((EntityListener) node, this,
					EntityEvent.EventType.INIT);
			dispatcher.dispatchEvent(evt);
		} else {
			Entity entity = (Entity) node;
			addEntry(entity.getURI(), entity);
			super.setParent(node);
		}
	}

	/**
	 * After detaching node, removes its table entry. When node is a container, each entity it
	 * reports is first dropped from this table and detached from that container. The result is
	 * true in every case.
	 */
	@Override
	public boolean removeChild(TreeNode node) {
		super.removeChild(node);
		if (node instanceof EntityContainer) {
			EntityContainer con = (EntityContainer) node;
			Set<Entity> entities = con.getEntities();
			for (Entity entity : entities) {
				this.removeEntry(entity.getURI().toString());
				con.removeChild(entity);
				entity = null;
			}
			this.removeEntry(con.getURI().toString());
			con = null;
			return true;
		} else {
			Entity entity = (Entity) node;
			this.removeEntry(entity.getURI().toString());
			entity = null;
			return true;
		}
	}

	/**
	 * Membership is by table key, so an external entity that is not a tree child still counts;
	 * node must be an Entity with a URI.
	 */
	@Override
	public boolean include(TreeNode node) {
		Entity e = (Entity) node;
		return table.containsKey(e.getURI().toString());
		
	}

}
