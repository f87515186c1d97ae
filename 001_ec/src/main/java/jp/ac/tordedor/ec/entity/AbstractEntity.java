/*
 * Base behaviour for local SIP user agents. Offers, messages, BYE and subscriptions go straight to
 * a target in the same process, or through the shared SipCore when the target is remote. Incoming
 * events enter handleEvent, which passes each one to the registered listeners by event type. Each
 * constructor registers the entity as its own first listener and then calls init. A per-instance
 * thread pool runs background loops: Notifier renews SUBSCRIBE requests, and startNotify sends
 * NOTIFY while its target stays a subscriber.
 */
package jp.ac.tordedor.ec.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sdp.SessionDescription;
import javax.sip.SipException;
import javax.sip.address.SipURI;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.sip.InviteCallback;
import jp.ac.tordedor.ec.sip.SipCore;

/**
 * Convenient superclass for SIP User Agents which want to override some
 * methods of Entity.<br>
 * EntityContainer don't inherit this class.
 * 
 * 
 */
public abstract class AbstractEntity extends EntityImpl {

	private static EventDispatcher dispatcher = EntityEventDispatcher
			.getInstance();

	/**
	 * Static but reassigned from SipCore.getInstance() by every constructor, so all instances
	 * share one core.
	 */
	private static SipCore core;


	// interval in seconds between NOTIFY requests
	private long TTL = 60;

	private ArrayList<Entity> subscribers = new ArrayList<Entity>();
	/**
	 * Keyed by the target URI string, holding at most one renewal Notifier per remote target;
	 * unsubscribe looks it up by the same key.
	 */
	private Map<String, Notifier> notifiers = new HashMap<String, Notifier>();

	private ArrayList<EntityListener> listeners=new ArrayList<EntityListener>();

	/**
	 * A cached pool, so each Notifier or notify loop gets its own thread while it sleeps.
	 */
	private ExecutorService ex = Executors.newCachedThreadPool();
	/**
	 * Installed on an offer's local target by sendOffer; handleEvent passes that target's answer
	 * SDP back through it.
	 */
	private InviteCallback callback;

	public AbstractEntity() {
		core = SipCore.getInstance();
		// Listeners are called in insertion order, so this entity's own receive methods run before
		// those of any added listener.
		this.addEntityListener(this);		
		init();
	}

	public AbstractEntity(SipURI uri) {
		super(uri);
		core = SipCore.getInstance();
		this.addEntityListener(this);				
		init();
	}

	/**
	 * this method will be executed at the end of constructor.
	 */
	public void init() {

	}

	/**
	 * For OFFER, each listener's returned SDP goes to the callback, so two listeners produce two
	 * answers for one offer. Event types with no case here, such as ACK, are ignored.
	 */
	public void handleEvent(EntityEvent e) {
		Iterator<EntityListener> itr=listeners.iterator();
		while(itr.hasNext()){
			EntityListener listener=itr.next();
			switch (e.getEventType()){
			case MESSAGE:
				listener.receiveMessage(e);
				break;
			case OFFER:
				SessionDescription sdp=listener.receiveOffer(e);
				if(callback!=null)callback.receiveAnswer(sdp,e);
				break;
			case ANSWER:
				listener.receiveAnswer(e);
				break;
			case BYE:
				listener.receiveBye(e);
				break;
			case SUBSCRIBE:
				listener.receiveSubscribe(e);
				break;
			case NOTIFY:
				listener.receiveNotify(e);
				break;
			case REMOVE:
				listener.expired(e);
				break;
			case ERROR:
				listener.receiveErrorResponse(e);
				break;				
			}
		}
	}

	/**
	 * ここで使ったlistener自信が内部でlisntersのiterator回してるので
	 * できたら別のListを作って追加したい。ConcurrentModificationException
	 * @param listener
	 */
	public void addEntityListener(EntityListener listener){
		listeners.add(listener);
	}
	public boolean removeEntityListener(EntityListener listener){
		return listeners.remove(listener);
	}

	abstract public void receiveMessage(EntityEvent e);

	public boolean sendOffer(Entity target) {

		return sendOffer(null, target);
	}

	/**
	 * Returns false without sending if this entity is not local. A local offer is delivered on the
	 * calling thread; a remote one goes out as INVITE. A true result means only that delivery was
	 * attempted, not that a session exists.
	 */
	public boolean sendOffer(SessionDescription sdp, Entity target) {
		if (!isLocal())
			return false;

		// if same container?
		if (target.isLocal()) {
			final EntityEvent e = new EntityEvent(sdp, target,this);
			if(target instanceof AbstractEntity){				

				// Captures this entity, so the target's answer becomes an event handled by the
				// offerer. A null answer throws, and it replaces any earlier callback on the
				// target.
				InviteCallback callback=new InviteCallback(){
					@Override
					public void receiveAnswer(SessionDescription sdp, EntityEvent evt) {
						EntityEvent e=null;
						if(sdp!=null){
							e = new EntityEvent(sdp,target);
							handleEvent(e);
						}
						else{
							throw new NullPointerException("Response Sdp is null");	
						}
					}
					
				};
				
				((AbstractEntity)target).setCallback(callback);
				((AbstractEntity) target).handleEvent(e);				
			}
			else{
				SessionDescription ret = target.receiveOffer(e);
				EntityEvent evt = new EntityEvent(ret, target);
				handleEvent(evt);
			}
		} else { // target is remote
			try {
				core.sendInvite(sdp, target,this);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}

	/**
	 * Broadcast msg to all subscribers.
	 * 
	 * @param msg
	 *            message to send
	 * @return true if this method succeeded, false otherwise.
	 */
	public boolean sendMessage(String msg) {

		// Every subscriber is sent a SIP MESSAGE through the core. The first failure returns
		// false, skips the remaining subscribers and leaves the event undispatched.
		EntityContainer target = this.getContainer();
		EntityEvent e = new EntityEvent(msg, target,this);
		for (Entity s : subscribers) {
			try {
				core.sendRequest(msg, s, this, "MESSAGE");
			} catch (Exception e1) {
				e1.printStackTrace();
				return false;
			}
		}

		dispatcher.dispatchEvent(e);
		return true;
	}

	public boolean sendMessage(String msg, Entity target) {

		// Unlike sendOffer and sendBye, there is no check that this entity is local.
		if (target.isLocal()) {
			EntityEvent e = new EntityEvent(msg, target,this);
			target.receiveMessage(e);
		} else {
			try {
				core.sendRequest(msg, target, this, "MESSAGE");

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public boolean sendBye(Entity target) {

		if (!isLocal())
			return false;
		EntityEvent evt = new EntityEvent(target,this,EntityEvent.EventType.BYE);

		if (target.isLocal()) {
			// AbstractEntity targets go through handleEvent, so all of their listeners see the
			// BYE.
			if(target instanceof AbstractEntity){
				((AbstractEntity)target).handleEvent(evt);				
			}
			else {
				target.receiveBye(evt);
			}
		} else {
			try {
				core.sendBye(target);
			} catch (SipException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;

	}

	public boolean subscribe(Entity target){
		return subscribe(target,60);
	}
	
	public boolean subscribe(Entity target,int expires){
		if(!isLocal()) return false;
		
		// A local target gets receiveSubscribe once, with no renewal thread and no notifiers
		// entry, so a later unsubscribe returns false.
		if(target.isLocal()){
			EntityEvent evt = new EntityEvent(target,this,EntityEvent.EventType.SUBSCRIBE);
			target.receiveSubscribe(evt);
		}
		else{
			try{			
				Notifier notifier = new Notifier(target, this,expires);
				ex.execute(notifier);
				// a second subscription to the same target replaces the first: stop its renewals
				Notifier old = notifiers.put(target.getURI().toString(), notifier);
				// The replaced loop exits only when its current sleep ends.
				if(old != null) old.run = false;
			}
			catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}		
		return true;
	}
	
	public boolean unsubscribe(Entity target){
		// Only remote subscriptions are found here. If the unsubscribe request fails, the entry
		// stays in the map.
		Notifier notifier=notifiers.get(target.getURI().toString());
		if(notifier==null) return false;
		try {
			notifier.sendUnsubscribe();
		} catch (SipException e) {
			e.printStackTrace();
			return false;
		}
		notifiers.remove(target.getURI().toString());
		notifier = null;		
		
		return true;
	}


	class Notifier extends EntityImpl implements Runnable {

		private Entity target;
		private Entity source;
		/**
		 * Volatile, so a write from another thread is seen by the pool thread running the loop.
		 */
		private volatile boolean run = true;
		int expires = 60;

		public Notifier(Entity target, Entity source) {
			super(target.getURI());
			this.target = target;
			this.source = source;
		}

		public Notifier(Entity target, Entity source, int expires) {
			this(target, source);
			this.expires = expires;
		}

		@Override
		public void run() {
			try {
				// re-subscribe one second before the subscription expires
				while (run) {
					core.sendSubscribe(target, source, expires);
					// With expires 60, the loop sleeps 59000 ms between SUBSCRIBE requests.
					Thread.sleep(expires * 1000 - 1000);
				}
			} catch (SipException e) {
				// A SipException ends renewals for good, but the map entry remains.
				e.printStackTrace();
			} catch (InterruptedException e) {
			}
		}

		void sendUnsubscribe() throws SipException {
			// Cleared before sending, so a sleeping loop exits when it wakes instead of
			// subscribing again.
			run = false;
			core.sendSubscribe(target, source, 0);
		}
	}

	public void addSubscriber(Entity entity) {
		// Duplicates are allowed, and removeSubscriber drops one occurrence, so a notify loop
		// continues while another copy remains.
		subscribers.add(entity);
	}

	public void removeSubscriber(Entity entity) {
		subscribers.remove(entity);
	}

	public void setCallback(InviteCallback callback) {
		this.callback = callback;
	}

	public InviteCallback getCallback() {
		return callback;
	}

	/**
	 * Sends this entity's EntityInformation XML as a NOTIFY, then sleeps TTL seconds. Any
	 * exception ends the loop, and TTL is read on each pass, so setTTL changes the next sleep.
	 */
	public void startNotify(Entity target){

		final Entity source=this;
		//run in shared executor
		Runnable th=new Runnable(){
			@Override
			public void run() {
				while(true){
					System.out.println("notify to "+target);

					EntityInformation info=new EntityInformation(source);
					try {
						core.sendRequest(info.toXML(), target, source, "NOTIFY");
						Thread.sleep(TTL*1000);
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
					// Checked only after the sleep, so one NOTIFY is always sent, and a removal
					// takes effect up to TTL seconds later.
					if(!subscribers.contains(target)) break;
				}				
			}
		};
		ex.execute(th);
	}
	public long getTTL() {
		return TTL;
	}

	public void setTTL(long ttl) {
		TTL = ttl;
	}

}
