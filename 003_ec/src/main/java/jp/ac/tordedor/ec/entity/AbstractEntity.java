/*
 * Base for application entities: it routes incoming entity events to registered listeners and
 * sends offers, messages, BYE and SUBSCRIBE. Local targets are called directly, and remote ones go
 * through the shared SipCore. Each constructor registers the entity as its own first listener and
 * then calls init, so handleEvent reaches the subclass's own handlers before any listener added
 * later. An offer to a local AbstractEntity sets an InviteCallback on the target, which carries
 * the answer back into the sender's handleEvent. Background work, namely SUBSCRIBE renewal by
 * Notifier and periodic NOTIFY by startNotify, runs on this entity's cached thread pool.
 */
package jp.ac.tordedor.ec.entity;

import java.util.ArrayList;
import java.util.HashMap;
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
 * エンティティの基底クラス．SIPのメッセージに応じてユーザが定義したアプリケーションを開く．
 */
public abstract class AbstractEntity extends EntityImpl{
	/**
	 * Shared by every entity; used only by sendMessage(String) to dispatch the event aimed at the
	 * container.
	 */
	private static EventDispatcher dispatcher = EntityEventDispatcher.getInstance();
	/**
	 * Static, so each constructor reassigns the same SipCore.getInstance() value for all entities.
	 */
	private static SipCore core;

	/** NOTIFYを送信する間隔(秒):デフォルト=60 */
	private long TTL = 60;

	/** Notify配信のスレッド実行用の配列 */
	private ArrayList<Entity> subscribers = new ArrayList<Entity>();
	/**
	 * Keyed by the target's URI string, so subscribe can find and stop an earlier Notifier and
	 * unsubscribe can find the one to cancel; only remote subscriptions are stored here.
	 */
	private Map<String, Notifier> notifiers = new HashMap<String, Notifier>();

	private ArrayList<EntityListener> listeners = new ArrayList<EntityListener>();
	/**
	 * A cached pool per instance, so each Notifier or NOTIFY loop gets its own thread.
	 */
	private ExecutorService ex;

	/**
	 * Set by the sender of a local offer and kept after the exchange, so later OFFERs handled by
	 * this entity answer that last sender unless it is replaced.
	 */
	private InviteCallback callback;

	/**
	 * コンストラクタ
	 */
	public AbstractEntity(){
		ex = Executors.newCachedThreadPool();
		core = SipCore.getInstance();
		// Registering itself first makes this entity the first listener that handleEvent calls.
		addEntityListener(this);
		// init runs inside the superclass constructor, so a subclass override sees its own fields
		// before their initializers have run.
		init();
		return;
	}

	/**
	 * コンストラクタ．URIを指定する
	 * @param uri URI
	 */
	public AbstractEntity(SipURI uri){
		super(uri);
		ex = Executors.newCachedThreadPool();
		core = SipCore.getInstance();
		addEntityListener(this);
		init();
		return;
	}

	/**
	 * 初期化メソッド．インスタンス生成時に一度だけ呼ばれる
	 */
	public void init(){}

	/**
	 * イベントを処理する．SIPメッセージを受信の場合には，この関数でメッセージに応じた処理系が呼ばれる．
	 * 登録されたリスナに対してイベントの発生を通知するため，必ず呼び出すこと．
	 * @param e エンティティイベント
	 */
	public final void handleEvent(EntityEvent e){
		// Each event goes to every listener in order, and event types not listed, such as INIT,
		// are ignored. Adding or removing listeners from inside a callback during this loop makes
		// the ArrayList iterator throw ConcurrentModificationException.
		for(EntityListener listener : listeners){
			switch(e.getEventType()){
			case MESSAGE:
				listener.receiveMessage(e);
				break;
			case OFFER:
				// With several listeners, each listener's answer is passed to the callback in
				// turn.
				SessionDescription sdp = listener.receiveOffer(e);
				if(callback != null){
					callback.receiveAnswer(sdp, e);
				}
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
		return;
	}

	/**
	 * エンティティイベントのリスナを追加する
	 * @param listener リスナ
	 */
	public final void addEntityListener(EntityListener listener){
		listeners.add(listener);
		return;
	}

	/**
	 * リスナを削除する
	 * リスナの管理をユーザが行う場合，送信する前にこの関数によって
	 * リスナを削除し，送信後に再度登録することで結果を受け取る
	 * @param listener リスナ
	 * @return true 削除された
	 */
	public final boolean removeEntityListener(EntityListener listener){
		return listeners.remove(listener);
	}

	/**
	 * 自身にイベントをディスパッチする．
	 */
	@Override
	public abstract void receiveMessage(EntityEvent e);

	/**
	 * SDPを送信する．
	 * @param target 宛先
	 * @return true 送信成功
	 */
	@Override
	public final boolean sendOffer(Entity target){
		return sendOffer(null, target);
	}

	/**
	 * SDPを送信する．
	 * 宛先がローカルの場合は直接イベントを渡し，それ以外はINVITEを送信する．
	 * @param sdp SessionDescription (SDP)
	 * @param target 宛先
	 * @return true 送信成功
	 */
	@Override
	public final boolean sendOffer(SessionDescription sdp, final Entity target){
		// Only an entity marked local can start an offer; a remote handle returns false without
		// sending.
		if(!isLocal()){
			return false;
		}

		if(target.isLocal()){
			EntityEvent e = new EntityEvent(sdp, target, this);
			if(target instanceof AbstractEntity){
				// Runs when the target's listener returns an SDP and feeds that SDP back into this
				// sender's handleEvent; a null answer throws instead.
				InviteCallback callback = new InviteCallback(){
					public void receiveAnswer(SessionDescription sdp,
							EntityEvent evt) {
						EntityEvent e = null;
						if(sdp != null){
							e = new EntityEvent(sdp, target);
							handleEvent(e);
						}else{
							throw new NullPointerException("Response Sdp is null");
						}
					}
				};
				((AbstractEntity)target).setCallback(callback);
				((AbstractEntity)target).handleEvent(e);
			}else{
				// A local target that is not an AbstractEntity answers synchronously, and its SDP
				// is handled here at once.
				SessionDescription ret = target.receiveOffer(e);
				EntityEvent evt = new EntityEvent(ret, target);
				handleEvent(evt);
			}
			return true;
		}

		try {
			// A failed INVITE is only printed and reported as false.
			core.sendInvite(sdp, target, this);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * ロカールエンティティにメッセージを送信する．
	 * @param msg 送信したい内容
	 * @return true 送信成功 false 送信失敗
	 */
	@Override
	public final boolean sendMessage(String msg){
		EntityContainer target = getContainer();
		EntityEvent e = new EntityEvent(msg, target, this);
		// Each subscriber gets the text as a SIP MESSAGE. The first failure returns false at once,
		// which skips the remaining subscribers and the local dispatch below.
		for(Entity s : subscribers){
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

	/**
	 * SIPで接続されているエンティティにメッセージを送信する．
	 * @param target 宛先
	 * @return true 送信成功 false 送信失敗
	 */
	@Override
	public final boolean sendMessage(String msg, Entity target){
		if(target.isLocal()){
			EntityEvent e = new EntityEvent(msg, target, this);
			// Goes straight to the target's receiveMessage rather than through handleEvent, so
			// listeners added to a local AbstractEntity target do not see it.
			target.receiveMessage(e);
		}else{
			try {
				core.sendRequest(msg, target, this, "MESSAGE");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * 接続を解除する
	 * 自身がローカルの場合にのみ有効
	 */
	@Override
	public final boolean sendBye(Entity target) {
		if(!isLocal()){
			return false;
		}

		EntityEvent evt = new EntityEvent(target, this, EntityEvent.EventType.BYE);
		if(target.isLocal()){
			// An AbstractEntity target goes through handleEvent so that all its listeners see the
			// BYE.
			if(target instanceof AbstractEntity){
				((AbstractEntity)target).handleEvent(evt);
			}else{
				target.receiveBye(evt);
			}
		}else{
			try {
				core.sendBye(target);
			} catch (SipException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Nofityの登録処理
	 * @param target 通知元のエンティティ
	 * @return true 登録成功
	 */
	@Override
	public final boolean subscribe(Entity target){
		// Uses a default registration lifetime of 60 seconds.
		return subscribe(target, 60);
	}

	/**
	 * Notifyの登録処理
	 * @param target Notifyを送信するエンティティ
	 * @param expires 登録の有効期間
	 * @return true Notify登録成功 false 失敗
	 */
	public final boolean subscribe(Entity target, int expires){
		if(!isLocal()){
			return false;
		}

		// A local notifier is told directly and no Notifier is kept, so a later unsubscribe
		// returns false for it.
		if(target.isLocal()){
			EntityEvent evt = new EntityEvent(target, this, EntityEvent.EventType.SUBSCRIBE);
			target.receiveSubscribe(evt);
		}else{
			try {
				Notifier notifier = new Notifier(target, this, expires);
				// The new Notifier starts before the map is updated; an old one stops only after
				// its current sleep ends.
				ex.execute(notifier);
				// a second subscription to the same target replaces the first: stop its renewals
				Notifier old = notifiers.put(target.getURI().toString(), notifier);
				if(old != null){
					old.run = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Unsubscribeを送信する
	 * @param target 送信先
	 * @return true Unsubscribe送信 false 送信の前に処理失敗
	 */
	@Override
	public final boolean unsubscribe(Entity target){
		// Returns false for targets never subscribed remotely or already unsubscribed.
		Notifier notifier = notifiers.get(target.getURI().toString());
		if(notifier == null){
			return false;
		}
		try {
			notifier.sendUnsubscribe();
		} catch (SipException e) {
			e.printStackTrace();
			return false;
		}
		// The Notifier is removed only after the SIP request succeeds; on failure it stays mapped
		// but has already stopped renewing.
		notifiers.remove(target.getURI().toString());
		notifier = null;
		return true;
	}

	/**
	 * Subscriberを追加する．
	 * @param entity 追加するエンティティ
	 */
	public final void addSubscriber(Entity entity){
		subscribers.add(entity);
		return;
	}

	/**
	 * Subscriberを削除する
	 * @param entity 削除対象
	 */
	public final void removeSubscriber(Entity entity){
		subscribers.remove(entity);
		return;
	}

	/**
	 * SDPが返ってくるときのコールバックをセットする
	 * @param callback コールバック
	 */
	public void setCallback(InviteCallback callback){
		this.callback = callback;
		return;
	}

	/**
	 * コールバックを返す
	 * @return コールバック
	 */
	public InviteCallback getCallback(){
		return callback;
	}

	/**
	 * NOTIFYの定期送信を非同期で開始する
	 * 宛先がSubscriberである間，TTL秒ごとに送信する
	 * @param target 宛先
	 */
	public void startNotify(final Entity target){
		final Entity source = this;
		Runnable th = new Runnable() {
			public void run() {
				// The membership check comes after the send and the sleep, so at least one NOTIFY
				// reaches even a target that is not a subscriber. A removal takes effect only
				// after up to TTL seconds. TTL is read each round, so setTTL changes the next
				// interval.
				while(true){
					System.out.println("notify to " + target);
					EntityInformation info = new EntityInformation(source);
					try {
						core.sendRequest(info.toXML(), target, source, "NOTIFY");
						Thread.sleep(TTL * 1000);
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
					if(!subscribers.contains(target)){
						break;
					}
				}
				return;
			}
		};
		ex.execute(th);
		return;
	}

	/**
	 * TTLを取得する
	 * @return TTL
	 */
	public final long getTTL(){
		return TTL;
	}

	/**
	 * TTLを変更する
	 * @param ttl
	 */
	public final void setTTL(long ttl){
		TTL = ttl;
	}

	/**
	 * SUBSCRIBEの定期送信を担うクラス
	 */
	final class Notifier extends EntityImpl implements Runnable{

		private Entity target;
		private Entity source;
		/**
		 * Volatile, so a false written by subscribe or sendUnsubscribe on another thread is seen
		 * by the loop in run.
		 */
		private volatile boolean run = true;
		int expires = 60;

		public Notifier(Entity target, Entity source){
			// The Notifier takes the target's URI as its own.
			super(target.getURI());
			this.target = target;
			this.source = source;
			return;
		}

		public Notifier(Entity target, Entity source, int expires){
			this(target, source);
			this.expires = expires;
		}

		public void run(){
			try{
				while(run){
					core.sendSubscribe(target, source, expires);
					// Renews one second before the registration lapses; with expires 60 the thread
					// sleeps 59000 ms between SUBSCRIBE requests.
					Thread.sleep(expires * 1000 - 1000);
				}
			}catch(SipException e){
				e.printStackTrace();
			}catch(InterruptedException e){}
			return;
		}

		/**
		 * Clearing run first stops the loop from renewing after its current sleep, and the
		 * SUBSCRIBE with expires 0 ends the registration.
		 */
		void sendUnsubscribe() throws SipException{
			this.run = false;
			core.sendSubscribe(target, source, 0);
			return;
		}
	}
}
