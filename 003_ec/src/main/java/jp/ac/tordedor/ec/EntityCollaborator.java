/*
 * Keeps one shared collaborator that stores entities in a local container and publishes them to a
 * Chord DHT, and starts the SIP core. Entities added before the DHT exists wait in tempEntities.
 * The first initiateDHT variant to run inserts them into the DHT and sets the list to null. From
 * then on, addEntity and removeEntity go straight to the DHT. findPeer runs a peer lookup. Its
 * listener either joins the found peer's overlay or starts a new one. A getInstance call must come
 * first, because that is what sets the container.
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

public class EntityCollaborator {

	/**
	 * Null after construction and set only by getInstance, so every instance method that touches
	 * it needs one of the getInstance calls to have run first.
	 */
	private EntityContainer container;
	/**
	 * Null until an initiateDHT variant runs; addEntity, removeEntity and searchEntities all
	 * branch on whether it is set.
	 */
	private static Chord chord;
	private static EntityCollaborator instance = new EntityCollaborator();

	public static int PORT = 5060;
	public static String base = ".";
	public static FindPeer fp;
	/**
	 * Holds entities added while chord is null; the first initiateDHT variant to run inserts them
	 * and then sets this to null.
	 */
	private List<Entity> tempEntities = new ArrayList<Entity>();

	private EntityCollaborator() {

	}

	public Entity[] getEntities() {

		return container.getEntities();
	}

	public static EntityCollaborator getInstance() {
		// Each call rebinds the shared instance to the container's default instance, replacing one
		// chosen earlier through getInstance(String).
		instance.container = EntityContainerImpl.getInstance();

		return instance;
	}

	public static EntityCollaborator getInstance(String ni) throws IOException,
			ParseException {
		instance.container = EntityContainerImpl.getInstance(ni);

		return instance;
	}

	/**
	 * Stores locally first. With the DHT up it returns chord's insert result, which is false for
	 * an entity with no keywords or on any exception. Otherwise the entity is queued and the
	 * method returns true.
	 */
	public boolean addEntity(Entity entity) {
		container.addEntity(entity);

		if (chord != null) {
			try {
				boolean ret = chord.insertEntity(entity);

				return ret;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			tempEntities.add(entity);
			return true;
		}
	}

	public boolean removeEntity(Entity entity) {

		// Keywords are read before the local removal because each one is a separate DHT key that
		// holds this entity.
		String[] keywords = entity.getKeywords();
		container.removeEntity(entity);

		if (chord == null) {
			tempEntities.remove(entity);
			return true;
		} else {
			// Results of chord.removeEntity are not checked, so this path returns true whatever
			// the DHT reported.
			for (String keyword : keywords) {
				chord.removeEntity(keyword, entity);
			}

			return true;
		}

	}

	/**
	 * Answers come from the local container, not the DHT; the DHT only has to exist, otherwise a
	 * NullPointerException carrying a message is thrown.
	 */
	public Entity[] searchEntities(String keyword) {
		if (chord != null) {
			return container.searchEntities(keyword);
		} else {
			throw new NullPointerException("DHT is not initialized");
		}
	}

	/**
	 * Expects tempEntities to be non-null, so only the first call of any initiateDHT variant can
	 * flush the queue.
	 */
	public void initiateDHT() throws Exception {
		chord = Chord.getInstance();
		chord.init();

		for (Entity entity : tempEntities) {
			chord.insertEntity(entity);
		}
		tempEntities.clear();
		tempEntities = null;
	}

	public void initiateDHT(int port) throws Exception {
		// Sets the static Chord.PORT, which is also the bootstrap port that initiateDHT(String)
		// later passes to chord.init.
		Chord.PORT = port;
		initiateDHT();
	}

	public void initiateDHT(String bootstrapURI) throws Exception {
		chord = Chord.getInstance();
		// Joins the overlay at bootstrapURI, assuming the remote node listens on the same
		// Chord.PORT that this node binds.
		chord.init(bootstrapURI, Chord.PORT);

		for (Entity entity : tempEntities) {
			chord.insertEntity(entity);
		}
		tempEntities.clear();
		tempEntities = null;
	}

	public void initiateDHT(String bootstrapURI, int port) throws Exception {
		chord = Chord.getInstance();
		chord.init(bootstrapURI, port);

		for (Entity entity : tempEntities) {
			chord.insertEntity(entity);
		}
		tempEntities.clear();
		tempEntities = null;
	}

	public Entity getEntity(String uri) {
		return container.getEntity(uri);
	}

	public void initiateSipCore() throws IOException, SipException,
			ParseException, InvalidArgumentException,
			TooManyListenersException {
		SipCore core = SipCore.getInstance();

		// the address the container's URI (and every entity's URI) advertises
		String address = container.getURI().getHost();

		core.initialize(address, SipCore.PORT);
	}

	public void initiateSipCore(int port) throws IOException, SipException,
			ParseException, InvalidArgumentException,
			TooManyListenersException {
		SipCore core = SipCore.getInstance();

		// the address the container's URI (and every entity's URI) advertises
		String address = container.getURI().getHost();

		core.initialize(address, port);
	}

	/**
	 * Registers a listener, then runs the lookup; the listener's two callbacks decide between
	 * joining a found peer and starting a fresh overlay.
	 */
	public void findPeer() throws IOException {
		fp = FindPeer.getInstance();
		fp.addLookupListener(new LookupListener() {

			public void findPeer(LookupEvent evt) {
				System.out.println("Peer Found :"
						+ evt.getPeerAddress().getHostAddress());
				InetAddress addr = evt.getPeerAddress();
				try {
					// Joins the found peer's overlay at the default Chord.PORT.
					EntityCollaborator.this
							.initiateDHT(addr.getHostAddress());

					// initiateDHT already flushes and clears the pending list
					if (EntityCollaborator.this.tempEntities != null) {
						for (Entity entity : EntityCollaborator.this.tempEntities) {
							chord.insertEntity(entity);
						}
						EntityCollaborator.this.tempEntities.clear();
						EntityCollaborator.this.tempEntities = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void peerNotFound(LookupEvent evt) {
				try {
					System.out.println("Peer Not Found.");
					// No peer answered, so this node starts its own overlay.
					EntityCollaborator.this.initiateDHT();

					if (EntityCollaborator.this.tempEntities != null) {
						for (Entity entity : EntityCollaborator.this.tempEntities) {
							chord.insertEntity(entity);
						}
						EntityCollaborator.this.tempEntities.clear();
						EntityCollaborator.this.tempEntities = null;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
		fp.findOtherPeer();
		ExecutorService service = Executors.newSingleThreadExecutor();
		// fp is submitted as a Runnable to a new single-thread executor.
		service.execute(fp);
	}

	/**
	 * Path read by initEntities; it is public and static so it can be changed before that call.
	 */
	public static String config = "./config/entities.xml";

	/**
	 * Parses the configured file and sends each entity through addEntity, so entities parsed
	 * before the DHT starts are queued rather than published.
	 */
	public void initEntities() {

		EntityConfigParser parser = new EntityConfigParser();
		Entity[] entities = parser.parse(config);
		for (Entity entity : entities) {
			System.out.println("add " + entity.getName());
			addEntity(entity);
		}
	}
}
