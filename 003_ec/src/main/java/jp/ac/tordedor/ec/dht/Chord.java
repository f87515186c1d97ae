/*
 * Wraps a single shared DHT node that stores entities under the keys of their keywords, with each
 * entity's value held as XML. init creates the DHT, optionally joins an overlay, and starts a
 * thread that keeps re-putting every recorded pair before its TTL runs out. Inserts record each
 * (key, value) pair in entry, and removeEntity drops it again, so the refresh only renews pairs
 * still stored. The entry set and the puts that feed it are guarded by syncObj. The same secret
 * goes with every put and remove.
 */
package jp.ac.tordedor.ec.dht;

import java.io.UnsupportedEncodingException;
import java.util.AbstractMap.SimpleEntry;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.entity.EntityInformation;
import jp.ac.tordedor.ec.entity.EntityInformationParser;

import ow.dht.ByteArray;
import ow.dht.DHT;
import ow.dht.DHTConfiguration;
import ow.dht.DHTFactory;
import ow.dht.ValueInfo;
import ow.id.ID;
import ow.messaging.MessagingAddress;

public class Chord {

	/**
	 * Shared by every Chord method and null until init runs.
	 */
	private static DHT<String> dht = null;
	public static int PORT = 3997;
	/**
	 * Lifetime passed with every put; the refresh thread renews entries just before it runs out.
	 */
	private final static int TTL = 10000;
	private static Chord instance = new Chord();
	private EntityInformationParser parser;
	public static String routingStyle = "Iterative";
	public static String routingAlgolithm = "Chord";
	public final static String ENCODING = "UTF-8";
	/**
	 * SHA-1 hash of the date string taken at construction, passed with every put and remove.
	 */
	private ByteArray secret;

	boolean init = false;
	/**
	 * Byte length of DHT IDs, read lazily from the routing configuration on first use because dht
	 * is not ready at construction.
	 */
	int idSize = 0;
	// every (keyword, value) pair put from this node: several entities share a keyword
	private Set<Map.Entry<ID, String>> entry = new HashSet<Map.Entry<ID, String>>();

	private Chord() {
		parser = EntityInformationParser.getInstance();

		Calendar cal = Calendar.getInstance();
		Date now = cal.getTime();
		try {
			secret = ByteArray.valueOf(now.toString(), ENCODING);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		secret = secret.hashWithSHA1();
	}

	public static Chord getInstance() {
		return instance;
	}

	/**
	 * Guards entry so the refresh thread never iterates the HashSet while another thread adds or
	 * removes, which would raise ConcurrentModificationException.
	 */
	private Object syncObj = new Object();

	public boolean init() throws Exception {
		DHTConfiguration config = DHTFactory.getDefaultConfiguration();
		config.setRoutingStyle(routingStyle);
		config.setRoutingAlgorithm(routingAlgolithm);
		config.setSelfPort(PORT);

		// If the configured port fails, retries once on a random port above it: with PORT 3997
		// that is 3998 to 4017. A second failure propagates.
		try {
			dht = DHTFactory.getDHT(config);
		} catch (Exception e) {
			Random rand = new Random();
			config.setSelfPort(PORT + 1 + rand.nextInt(20));
			dht = DHTFactory.getDHT(config);
		}

		System.out.println("A DHT object initialized.");

		init = true;

		// re-puts every stored entry shortly before its TTL expires
		Thread th = new Thread() {
			public void run() {

				while (true) {
					try {
						// Sleeps 9900 ms, which is 0.99 of TTL, so each pair is put again before
						// it lapses.
						sleep((long) (TTL * 0.99));

						synchronized (syncObj) {
							for (Map.Entry<ID, String> pair : entry) {

								String value = pair.getValue();
								if (dht != null) {
									dht.put(pair.getKey(), value, TTL, secret);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Every init call starts another such thread, and each one loops until the process ends.
		th.start();

		return init;
	}

	public boolean init(String host, int port) throws Exception {
		init();

		// init() above has already created dht and the refresh thread; the join's result alone
		// decides the return value.
		MessagingAddress addr = dht.joinOverlay(host, port);
		init = true;
		return addr != null;
	}

	public boolean insertEntity(Entity entity) throws Exception {
		if (idSize == 0) {
			idSize = dht.getRoutingAlgorithmConfiguration().getIDSizeInByte();
		}
		String[] keywords = entity.getKeywords();

		// An entity without keywords is not stored and yields false.
		if (keywords.length != 0) {
			synchronized (syncObj) {
				for (String keyword : keywords) {
					ID key = null;
					try {
						// Key is the SHA-1-based ID of the keyword's UTF-8 bytes at idSize bytes;
						// the same keyword always maps to the same key, which is how getEntities
						// and removeEntity find it.
						key = ID.getSHA1BasedID(keyword.getBytes(ENCODING),
								idSize);
					} catch (UnsupportedEncodingException e) {
					}

					EntityInformation ei = new EntityInformation(entity);
					String value = ei.toXML();

					dht.put(key, value, TTL, secret);
					// Recorded so the refresh thread renews it; an identical key-value pair is
					// stored only once in the set.
					entry.add(new SimpleEntry<ID, String>(key, value));
					
				}
			}

			return true;
		} else {
			return false;
		}
	}

	public Entity[] getEntities(String keyword) {
		if (idSize == 0) {
			idSize = dht.getRoutingAlgorithmConfiguration().getIDSizeInByte();
		}

		ID key = null;
		try {
			key = ID.getSHA1BasedID(keyword.getBytes(ENCODING), idSize);
		} catch (UnsupportedEncodingException e) {
		}

		Set<ValueInfo<String>> valueSet = dht.get(key);

		// A key with no values gives an empty array.
		if (valueSet == null) {
			return new Entity[] {};
		} else {
			Entity[] entities = new Entity[valueSet.size()];
			int num = 0;

			for (ValueInfo<String> valueInfo : valueSet) {

				String xml = valueInfo.getValue();
				try {

					EntityInformation info = parser.parse(xml);
					Entity entity = new EntityImpl(info);
					entities[num++] = entity;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Values that fail to parse are skipped and the array is trimmed: 3 values with 1
			// unparsable leave 2 entities.
			return Arrays.copyOf(entities, num);
		}
	}

	public boolean isInitiated() {
		return init;
	}

	/**
	 * Stores the entity under one given keyword. Returns false only when no DHT exists. It returns
	 * true even if serialising or the put throws, because that exception is only printed.
	 */
	public boolean insertEntity(String keyword, Entity entity) {
		if (dht == null) {
			return false;
		} else {

			if (idSize == 0) {
				idSize = dht.getRoutingAlgorithmConfiguration()
						.getIDSizeInByte();
			}

			ID key = null;
			try {
				key = ID.getSHA1BasedID(keyword.getBytes(ENCODING), idSize);
			} catch (UnsupportedEncodingException e) {
			}

			EntityInformation ei = new EntityInformation(entity);

			try {
				String value;
				value = ei.toXML();

				synchronized (syncObj) {
					dht.put(key, value, TTL, secret);
					entry.add(new SimpleEntry<ID, String>(key, value));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return true;
		}
	}

	public boolean removeEntity(String keyword, Entity entity) {
		// Unlike the insert methods, this re-reads idSize on every call and expects dht to be set.
		idSize = dht.getRoutingAlgorithmConfiguration().getIDSizeInByte();

		ID key = null;
		try {
			key = ID.getSHA1BasedID(keyword.getBytes(ENCODING), idSize);
		} catch (UnsupportedEncodingException e) {

		}

		Set<ValueInfo<String>> valueSet = dht.get(key);

		if (valueSet == null) {
			return false;
		} else {

			for (ValueInfo<String> valueInfo : valueSet) {
				String xml = valueInfo.getValue();

				EntityInformation ei;
				try {
					ei = parser.parse(xml);
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}
				// Matches by URI string; only the first matching value is removed.
				if (ei.getUri().equals(entity.getURI().toString())) {

					ValueInfo<String> ret = dht.remove(key, xml, secret);

					synchronized (syncObj) {
						// SimpleEntry equality compares both key and value, so this drops the
						// exact pair recorded at insert and stops its refresh.
						entry.remove(new SimpleEntry<ID, String>(key, xml));
					}

					// True when the DHT reported a removed value.
					return ret != null;

				}
			}

			return false;
		}
	}
}
