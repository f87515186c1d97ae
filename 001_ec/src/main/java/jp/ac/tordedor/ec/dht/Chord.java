/*
 * Singleton over a DHT from the ow library that stores entity descriptions as XML strings under
 * SHA-1 IDs of their keywords. init creates the DHT and starts a thread that re-puts every
 * recorded (ID, XML) pair shortly before its TTL runs out; init(host, port) also joins an existing
 * ring. Inserts record each put in the entry set under syncObj so the refresh thread keeps it
 * alive, and removeEntity deletes both the stored value and its record. getEntities parses the
 * values under a keyword back into entities. Every put and remove uses the same secret.
 */
package jp.ac.tordedor.ec.dht;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.AbstractMap.SimpleEntry;
import java.util.HashSet;
import java.util.Iterator;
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
	 * Static and null until init runs; all operations other than init expect it set.
	 */
	private static DHT<String> dht = null;

	/**
	 * Self port for the DHT; if binding fails, init retries once on PORT plus 0 to 19.
	 */
	public static int PORT = 3997;
	/**
	 * The refresh thread sleeps 99% of this, 10000 * 99 / 100 = 9900 ms, before re-putting.
	 */
	private static final int TTL = 10000; // Time to live of values put into the DHT
	private static Chord instance = new Chord();
	private EntityInformationParser parser;
	public static String routingStyle = "Iterative";
	public static String routingAlgolithm = "Chord";
	public static final String ENCODING = "UTF-8";
	/**
	 * Random 160-bit number as a hex string, then SHA-1 hashed; removals must present the same
	 * secret as the puts, so one value serves the whole process.
	 */
	private ByteArray secret;
	/**
	 * Guards entry across inserting callers, removeEntity and the refresh thread.
	 */
	private Object syncObj = new Object();
	boolean init = false;
	/**
	 * ID length in bytes, read lazily from the routing configuration once dht exists; 0 means not
	 * yet read.
	 */
	int idSize = 0;
	// every (keyword, value) pair put from this node: several entities share a keyword
	private Set<Map.Entry<ID, String>> entry = new HashSet<Map.Entry<ID, String>>();

	private Chord() {
		this.parser = EntityInformationParser.getInstance();
		try {
			secret = ByteArray.valueOf(new BigInteger(160, new SecureRandom()).toString(16), ENCODING);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		secret = secret.hashWithSHA1();
	}

	public static Chord getInstance() {
		return instance;
	}

	public boolean init() throws Exception {

		DHTConfiguration config = DHTFactory.getDefaultConfiguration();
		config.setRoutingStyle(Chord.routingStyle);
		config.setRoutingAlgorithm(Chord.routingAlgolithm);
		config.setSelfPort(PORT);
		// On failure, one retry on a random nearby port; a second failure propagates to the
		// caller.
		try {
			dht = DHTFactory.getDHT(config);
		} catch (Exception e) {
			Random rand = new Random();
			config.setSelfPort(PORT + rand.nextInt(20));
			dht = DHTFactory.getDHT(config);
		}
		System.out.println("A DHT object initialized.");
		init = true;
		Thread th = new Thread() {
			public void run() {
				// Runs for the life of the process; an exception is printed and the loop carries
				// on at the next interval.
				while (true) {
					try {
						Thread.sleep(TTL * 99 / 100);
						synchronized (syncObj) {
							Iterator<Map.Entry<ID, String>> i = entry.iterator();
							while (i.hasNext()) {
								Map.Entry<ID, String> pair = i.next();
								String value = pair.getValue();
								if (dht != null) {
									// ターゲットのkeyとvalueで格納されている時間を更新してもらう。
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
		th.start();
		return init;
	}

	public boolean init(String host, int port) throws Exception {
		// Sets up the local node first, so the refresh thread is already running before the join;
		// returns whether joinOverlay gave back an address.
		init();
		MessagingAddress addr = dht.joinOverlay(host, port);
		init = true;
		if (addr != null)
			return true;
		else
			return false;
	}

	/**
	 * One put per keyword, each holding the whole entity XML: an entity with keywords a and b
	 * yields two puts and two entry records. No keywords means no put and false.
	 */
	public boolean insertEntity(Entity entity) throws Exception {

		if (idSize == 0) {
			idSize = dht.getRoutingAlgorithmConfiguration().getIDSizeInByte();
		}

		String[] keywords = entity.getKeywords();
		if (keywords.length == 0) {
			return false;
		}
		
		synchronized (syncObj) {
			for (String keyword : keywords) {
				ID key = null;
				try {
					key = ID.getSHA1BasedID(keyword.getBytes(ENCODING), idSize);
				} catch (UnsupportedEncodingException e) {
				}

				EntityInformation ei = new EntityInformation(entity);
				String value = ei.toXML();
				dht.put(key, value, TTL, secret);
				this.entry.add(new SimpleEntry<ID, String>(key, value));
			}
			return true;
		}

	}

	/**
	 * Returns an empty array when nothing is stored under the keyword, and null as soon as any
	 * stored value fails to parse.
	 */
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
		
		if (valueSet == null) {
			return new Entity[0];
		}
		
		Entity[] entities = new Entity[valueSet.size()];
		int num = 0;
		for (ValueInfo<String> s : valueSet) {
			String str = s.getValue();
			EntityInformation info;
			try {
				info = parser.parse(str);
				Entity entity = new EntityImpl(info);
				entities[num++] = entity;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return entities;
	}

	public boolean isInitiated() {
		return this.init;
	}

	/**
	 * 渡されたエンティティをkeywordに対応づける。
	 * 
	 * @param keyword
	 *            割り振るキーワード。
	 * @param entity
	 *            値
	 * 
	 * @return DHT未初期化時はfalse、それ以外はtrue決め打ち。
	 */
	public boolean insertEntity(String keyword, Entity entity) {
		if (dht == null) {
			return false;
		}
		if (idSize == 0) {
			idSize = dht.getRoutingAlgorithmConfiguration().getIDSizeInByte();
		}

		ID key = null;
		try {
			key = ID.getSHA1BasedID(keyword.getBytes(ENCODING), idSize);
		} catch (UnsupportedEncodingException e) {
		}

		EntityInformation ei = new EntityInformation(entity);

		try {
			String value = ei.toXML();
			
			synchronized (syncObj) {
				dht.put(key, value, TTL, secret);
				this.entry.add(new SimpleEntry<ID, String>(key, value));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Matches stored values by entity URI, not by whole XML, and removes only the first match. The
	 * record is dropped by (key, XML) equality, which SimpleEntry compares by both key and value.
	 */
	public boolean removeEntity(String keyword, Entity entity) {

		idSize = dht.getRoutingAlgorithmConfiguration().getIDSizeInByte();

		ID key = null;

		try {
			key = ID.getSHA1BasedID(keyword.getBytes(ENCODING), idSize);
		} catch (UnsupportedEncodingException e) {
		}

		Set<ValueInfo<String>> valueSet = dht.get(key);

		if (valueSet == null) {
			return false;
		}
		Iterator<ValueInfo<String>> iterator = valueSet.iterator();
		while (iterator.hasNext()) {
			ValueInfo<String> s = iterator.next();
			String str = s.getValue();
			EntityInformation info;
			try {
				info = parser.parse(str);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			if (info.getUri().equals(entity.getURI().toString())) {

				ValueInfo<String> ret = dht.remove(key, str, secret);
				synchronized (syncObj) {
					this.entry.remove(new SimpleEntry<ID, String>(key, str));
				}
				return ret != null;
			}

		}

		return false;

	}
}
