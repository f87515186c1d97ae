package jp.ac.tordedor.ec.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sip.address.URI;

import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.EntityEvent.EventType;

import net.sourceforge.jsdp.SessionDescription;

import org.apache.log4j.Logger;

/**
 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 * EntityContainerImpl is implementation of EntityContainer interface.
 * Entities can register name, appropritate location of themselves, 
 * also they register other Entities. When they do so, they can get
 * each others' information.
 * 
 * EntityContainer network has tree structure. subEntities information
 * affiliates with upper side.
 * 
 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 * <strong>class invatiant</strong> <br>
 * <br>
 * contains Entity or EntityContainer. <br>
 * Container has Entity URI as key and its listener as value.<br>
 * root Entities have no parent class, but child Entities always
 * point their parent class.
 * 
 *
 *
 */

public class EntityContainerImpl extends EntityImpl implements EntityContainer{

	//Entity Address Table
	protected Map<String, EntityListener> table;
	 
	
	private static Logger logger = Logger.getLogger(EntityContainerImpl.class);
	
    
	/**
	 * Dispatcher backed by the tuple space.
	 */
	private TupleSpaceAdapter dispatcher = TupleSpaceAdapter.getInstance();
	
	
	/**
	 * Constructor method. Prepare Entity Address Table.
	 * 
	 * Entity contained in this class has level structure.
	 */
	public EntityContainerImpl(){
		// Keys are uri.toString() values. Besides tree children, the table also holds the parent
		// and entries learned from events.
		table = new HashMap<String, EntityListener>();
		this.setEntityType(EntityType.CONTAINER);
	}
	
	/**
	 * Constrructor Method. Set ContainerName. call Constructor of No Arg. for the other
	 * prepare for each member variables.
	 * 
	 * @param contName : ContainerName (name)
	 */
	public EntityContainerImpl(String contName){
		this();
		this.setName(contName);
	}
	
	/**
	 * 
	 * @param contName : Container Name
	 * @param con : Parent Container
	 */
	public EntityContainerImpl(String contName, EntityContainer con){
		// Order matters: the parent is linked first, then the parent's known entries are copied,
		// then the parent is added to the table. The copy reflects only what the parent knew at
		// this moment.
		super(con);
		this.setName(contName);
		
		table = new HashMap<String, EntityListener>();
		Map temp = con.getEntryTable();
		for(Object key : temp.keySet()){
			table.put((String)key, (EntityListener)temp.get(key));
		}
		
		//register it's parent registering Entry;
		this.addEntry(con.getURI(), con);
		
		//add this Container(parent) Entry;
		EntityEvent evt = new EntityEvent(con, this, EventType.ADD);
		// The new container is the event source, so listeners register it through addedNewEntity
		// as an ADD.
		dispatcher.dispatchEvent(evt);

		
	}
	
	
	/**
	 * add Entity to List which this container director.
	 * when new Entity is registered, each Entities who are in just under, notice knowledge of
	 * new Entity name.
	 * 
	 * @param entity
	 */
	public void addEntity(Entity e){
		super.addChild(e);
		this.addEntry(e.getURI(), e);
		// The ADD announcement is addressed to the parent when there is one, otherwise to this
		// container, and it is flagged as broadcast.
		EntityContainer target = (this.getParent() != null) ? (EntityContainer)this.getParent():this;
		if(target == null){
			return;
		}
		EntityEvent evt = new EntityEvent(target, e, EventType.ADD);
		evt.setBroadcast(true);
		dispatcher.dispatchEvent( evt );
	}
	
	
	
	/**
	 * Finds the container with the given URI: this container, its parent,
	 * or a registered entry.
	 * 
	 * @param uri	: URI of the requested Container
	 * 
	 * @return the matching Container, or null
	 */
	public EntityContainer getContainer(String uri){
		
		// Both uri and this container's URI must be non-null.
		if(uri.equals(getURI().toString())){
			//if request is equal to my Name
			return this;			
		}
		
		if(this.hasParent()){
			//if request is contained in parent Container
			EntityContainer con = this.getContainer();
			if(con.getURI().toString().equals(uri)){
				return con;
			}
			
		}
		// Only a registered entry that is itself a container is returned; a plain entity with that
		// URI gives null.
		Entity e = getEntity(uri);
		if(e instanceof EntityContainer){
			EntityContainer con = (EntityContainer)e;
			return con;
		}
		return null;
	}


	
	
	public Set<Entity> getEntities(){
		
		// A local container reports every table entry, including the parent and entries learned
		// from events. A non-local one reports only its tree children.
		if(isLocal()){
			Set<String> keys = table.keySet();
			Set<Entity> entities = new HashSet<Entity>();
			for(String key : keys){
				entities.add((Entity)table.get(key));
			}
			return entities;
		}else{
			Set<TreeNode> nodes = super.getChildNodes();
			Set<Entity> entities = new HashSet<Entity>();
			for(TreeNode node : nodes){
				entities.add((Entity)node);
			}
			return entities;
		}
		
	}
	
	
	public Set<Entity> getEntitiesByLocation(String locationId){ 
		return null;
	}
	
	public Entity getEntity(String sip_uri) {
		Entity entity = (Entity)table.get(sip_uri);
		return entity;
	}
	
	

	public void receiveMessage(EntityEvent e){
		// Messages sent to a non-local container are dropped here.
		if(!isLocal()){
			//this Entity is external, transfer it to a node
			return;
		}
		
		switch(e.getEventType()){
		
		case MESSAGE:
			procMessage(e);
			break;
		
		case INIT:
			break;
			
		case ACK:
			break;
		default:
			// The dispatcher sends LOCATION, INIT, IMAGE and ACK to receiveMessage, so LOCATION
			// and IMAGE events end up here and throw.
			throw new UnsupportedOperationException(e.getEventType()+" is not Supported.");
		
		}
		return;
		
	}
	
	private void procMessage(EntityEvent e){
		Entity target = (Entity) e.getTarget();
		
		// A child that is a container handles the message in turn, so a broadcast or
		// self-addressed message reaches the whole subtree below this container.
		if(e.isBroadcast() || target.equals(this)){
			//if it's broadcast message or to oneself
			//send message to all in this Container
			for(TreeNode node : this.getChildNodes()){
				EntityListener listener = (EntityListener)node;
				listener.receiveMessage(e);
			}
			return;
		}

		// Matching uses EntityImpl.equals, so children are compared by URI string. When no child
		// matches, nothing is forwarded.
		for(TreeNode node : this.getChildNodes()){
			if(node instanceof Entity){
				Entity entity = (Entity)node;
				if(entity.equals(target)){
					//if there in this Container
					entity.receiveMessage(e);
				}
			}
		}
		
		

	}

	
	public SessionDescription receiveOffer(EntityEvent e){
		
		Entity target = (Entity) e.getTarget();
		Set<TreeNode> nodes = this.getChildNodes();
		SessionDescription sdp = null;
		Entity entity = null;
		// Only the first child that equals the target is offered the event.
		for(TreeNode node : nodes){
			entity = (Entity)node;
			if(entity.equals(target)){
				sdp = entity.receiveOffer(e);
				break;
			}
		}
		// Nothing is dispatched when no child matched or the child returned no SDP.
		if(sdp == null) return null;
		
		Entity source = (Entity) e.getSource();
		// This constructor makes an OFFER, so the type is reset to ANSWER. The offer's source
		// becomes the target, the answering child becomes the source, and the original request is
		// copied onto the event.
		EntityEvent evt = new EntityEvent(sdp, source, entity);
		evt.setEventType(EventType.ANSWER);
		evt.setRequest(e.getRequest());
		jp.ac.tordedor.ec.EventDispatcher dispatcher = TupleSpaceAdapter.getInstance();
		dispatcher.dispatchEvent(evt);
		
		// The answer travels only as the dispatched event, so callers always get null.
		return null;
	}
	
	
	public void receiveAnswer(EntityEvent e){
		Entity target = (Entity) e.getTarget();
		Set<TreeNode> nodes = this.getChildNodes();
		
		for(TreeNode node : nodes){
			Entity entity =(Entity)node;
			if(entity.equals(target)){
				entity.receiveAnswer(e);
				return;
			}
		}
	}
	
	public void receiveBye(EntityEvent e){
		Entity target = (Entity) e.getTarget();
		Set<TreeNode> nodes = this.getChildNodes();
		
		Entity entity = null;
		for(TreeNode node : nodes){
			entity = (Entity)node;
			if(entity.equals(target)){
				entity.receiveBye(e);
				return;
			}
		}
	}
	


	/**
	 * Registers entities announced by REGISTER, ADD, SUBSCRIBE or NOTIFY events.
	 */
	public void addedNewEntity(EntityEvent evt) {
		// Skips events this container sent itself, so its own announcements do not register it.
		if(evt.getSource().equals(this)){
			return;
		}
		

		
		switch(evt.getEventType()){
		
		case REGISTER:
			{
				// A REGISTER source must be an EntityContainer, as created by
				// EntityEvent(EntityContainer); anything else throws ClassCastException.
				EntityContainer e = (EntityContainer) evt.getSource();
				logger.info("Add External EntityContainer :" + e.getURI());
				addEntry(e.getURI(), e);				
			}
			break;

		case ADD:
			// Non-Entity sources are ignored. An existing entry with the same URI is replaced.
			if(evt.getSource() instanceof Entity){
				Entity source = (Entity)evt.getSource();
				this.addEntry(source.getURI(), source);
				logger.info("Add Entity :"+source.getURI());
				this.informToEntities();
			}
			break;
		
		case SUBSCRIBE:
		case NOTIFY:
			{
				// The source must be an Entity[] (see EntityEvent(Entity[])). Known URIs and this
				// container itself are skipped, so existing entries are kept.
				Entity[] entities = (Entity[]) evt.getSource();
				
				for(Entity entity : entities){

					if(!table.containsKey(entity.getURI().toString()) && !entity.equals(this)){
						this.addEntry(entity.getURI(), entity);
						logger.info("Add External Entity :"+entity.getURI());
						informToEntities();
					}
					
				}
			}
			break;

		}
		
	}

	private void informToEntities() {
		
	}


	/**
	 * uri must be non-null. An existing key is overwritten with the new listener.
	 */
	private void addEntry(URI uri, EntityListener listener) {
		table.put(uri.toString(), listener);
	}
	
	/**
	 * Returns true only if an entry with that key existed.
	 */
	private boolean removeEntry(String name){
		if(table.remove(name) != null){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * Returns the live table rather than a copy, so changes made by callers change this
	 * container's lookups.
	 */
	public Map getEntryTable() {
		return table;
	}


	@Override
	public void setParent(TreeNode node) {
		// On the first call the node is linked and, for local containers only, INIT is dispatched
		// with the new parent as target. On later calls the new parent is put in the table before
		// being linked, and no INIT is sent.
		if(this.getParent() == null){
			//set parent
			super.setParent(node);
			if(!isLocal()){
				return;
			}
			//container initialize messsage
			EntityEvent evt = new EntityEvent((EntityListener)node, this, EventType.INIT);
			dispatcher.dispatchEvent(evt);
			
		}else{
			// On re-parenting the node must be an Entity with a non-null URI.
			Entity entity = (Entity)node;
			
			addEntry(entity.getURI(), entity);
			super.setParent(node);
		}

	}

	

	@Override
	public boolean removeChild(TreeNode node) {
		// The child is unlinked from the tree first. For a container, each of its entities is
		// removed from this table and detached from that container, then the container's own entry
		// is removed. Always returns true.
		super.removeChild(node);
		if(node instanceof EntityContainer){
			EntityContainer con = (EntityContainer)node;
			Set<Entity> entities = con.getEntities();
			
			for(Entity entity : entities){
				removeEntry(entity.getURI().toString());
				con.removeChild(entity);
				entity = null;
			}
			removeEntry(con.getURI().toString());
			con = null;
			return true;
		}else{
			Entity entity = (Entity)node;
			removeEntry(entity.getURI().toString());
			entity = null;
			return true;
			
		}
	}

	@Override
	public boolean include(TreeNode node) {
		// Membership is checked against the table, not the tree, so the parent and entries learned
		// from events also count. The node must be an Entity with a URI.
		Entity e = (Entity)node;
		
		return table.containsKey(e.getURI().toString());
	}



}
