/*
 * Singleton facade that stores entities in a local container and publishes them to the Chord DHT,
 * buffering them in a list until the DHT exists. getInstance binds the container. initEntities
 * reads entities from the config file and passes each to addEntity. Either an initiateDHT overload
 * or findPeer then creates the DHT. findPeer registers a listener on the shared FindPeer, sends
 * the broadcast and runs the receive loop on its own thread; the listener starts the DHT, by
 * joining the peer found or alone, and then pushes the buffered entities into it.
 */
package jp.ac.tordedor.ec;

import java.io.IOException;
import java.net.InetAddress;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sip.InvalidArgumentException;
import javax.sip.SipException;

import jp.ac.tordedor.ec.dht.Chord;
import jp.ac.tordedor.ec.dht.FindPeer;
import jp.ac.tordedor.ec.dht.LookupEvent;
import jp.ac.tordedor.ec.dht.LookupListener;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityConfigParser;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.sip.SipCore;

/**
 * 
 * DHTへの情報登録時のゲートウェイとして、検索時の窓口として機能するファサードクラス。
 */
public class EntityCollaborator {

	/**
	 * Reassigned on every getInstance call, so the most recent call decides which container the
	 * shared instance uses.
	 */
	private EntityContainer container;
	/**
	 * Static and null until an initiateDHT overload runs; addEntity and searchEntities branch on
	 * it.
	 */
	private static Chord chord;
	private static EntityCollaborator instance = new EntityCollaborator();
	public static int PORT = 5060;
	public static String base = ".";
	public static FindPeer fp;
	/**
	 * Entities added while chord is null; created on the first such add and set back to null once
	 * a lookup callback has inserted them.
	 */
	private List<Entity> tempEntities;

	private EntityCollaborator() {

	}

	public Entity[] getEntities() {
		return this.container.getEntities();
	}

	public static EntityCollaborator getInstance() {
		instance.container = EntityContainerImpl.getInstance();
		return instance;
	}

	/**
	 * Like getInstance() but builds the container from ni, replacing the container of the one
	 * shared instance.
	 */
	public static EntityCollaborator getInstance(String ni) throws IOException, ParseException {
		instance.container = EntityContainerImpl.getInstance(ni);
		return instance;
	}

	/**
	 * Always stores locally first. With a DHT it returns the insert result, or false on any
	 * exception; without one it buffers and returns true.
	 */
	public boolean addEntity(Entity entity) {
		container.addEntity(entity);
		// 現在初期化されている場合のみ登録。僕ノードの場合はあとで登録する。
		if (chord != null) {
			try {
				boolean ret = chord.insertEntity(entity);
				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			if (tempEntities == null) {
				tempEntities = new ArrayList<Entity>();
			}
			tempEntities.add(entity);
		}
		return true;
	}

	/*
	 * 初期化されていない場合はNullPointerExceptionを投げる。
	 */
	public Entity[] searchEntities(String keyword) {

		if (chord != null) {
			// The DHT is only checked for existence here; the results come from the local
			// container.
			return container.searchEntities(keyword);
		}
		throw new NullPointerException("DHT is not initialized");

	}

	// 1ノードで使うときこれ。
	public void initiateDHT() throws Exception {
		// Standalone ring bound to Chord.PORT, with no join.
		chord = Chord.getInstance();
		chord.init();
	}

	// 僕ノードでJoinするときこれ。
	public void initiateDHT(String bootstrapURI) throws Exception {
		chord = Chord.getInstance();
		// Joins the bootstrap node on the default Chord.PORT; the next overload takes an explicit
		// port.
		chord.init(bootstrapURI, Chord.PORT);

	}

	public void initiateDHT(String bootstrapURI, int port) throws Exception {
		chord = Chord.getInstance();
		chord.init(bootstrapURI, port);
	}

	public Entity getEntity(String uri) {
		Entity ret = container.getEntity(uri);
		return ret;
	}

	public void initiateSipCore() throws IOException, SipException, ParseException, InvalidArgumentException,
			TooManyListenersException {
		SipCore core = SipCore.getInstance();
		// The SIP stack binds to the IP resolved from this host's name on SipCore.PORT, so that
		// port must be set before this call.
		String hostname = EntityContainerImpl.getIpAddress(EntityContainerImpl.getHostName());
		core.initialize(hostname, SipCore.PORT);
	}

	public void findPeer() throws IOException {
		fp = FindPeer.getInstance();
		// The listener must be registered before findOtherPeer, because the timer that method
		// starts may dispatch to listeners EXPIRES ms later.
		fp.addLookupListener(new LookupListener() {
			@Override
			public void findPeer(LookupEvent evt) {
				System.out.println("Peer Found :" + evt.getPeerAddress().getHostAddress());
				InetAddress addr = evt.getPeerAddress();
				try {
					// Joins the ring at the responding peer's address on Chord.PORT, then inserts
					// every buffered entity and drops the buffer.
					initiateDHT(addr.getHostAddress());
					for (Entity entity : tempEntities) {
						chord.insertEntity(entity);
					}
					tempEntities.clear();
					tempEntities = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@SuppressWarnings("null")
			@Override
			public void peerNotFound(LookupEvent evt) {
				try {
					System.out.println("Peer Not Found.");
					// No acknowledgment arrived in time, so this node starts its own ring and
					// inserts the buffered entities there.
					initiateDHT();
					for (Entity entity : tempEntities) {
						chord.insertEntity(entity);
					}
					tempEntities.clear();
					tempEntities = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// findOtherPeer sends the broadcast and starts the timer; executing fp runs the receive
		// loop, which also answers other nodes' requests.
		fp.findOtherPeer();
		ExecutorService service = Executors.newSingleThreadExecutor();
		service.execute(fp);
	}

	/**
	 * Relative to the working directory the process is started from.
	 */
	public static String config = "./config/entities.xml";
	public void initEntities(){
		EntityConfigParser parser = new EntityConfigParser();
		Entity[] entities = parser.parse(config);
		for(Entity entity : entities){
			System.out.println("add "+entity.getName());
			this.addEntity(entity);
		}
	}
}
