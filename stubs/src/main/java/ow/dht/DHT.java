/*
 * Stand-in for Overlay Weaver's ow.dht.DHT (Overlay Weaver is served by no registry):
 * a small DHT node over TCP. Every node knows the other members of its overlay and
 * keeps a copy of every value: put and remove go to all members, get reads the local
 * copy. A joining node gets the members and the values from the node it contacts,
 * which tells the other members about it. A key holds several values; each expires
 * after its TTL (milliseconds) and is removed only with the secret it was put with.
 * A member that cannot be reached is dropped until it sends again.
 */
package ow.dht;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ow.id.ID;
import ow.messaging.MessagingAddress;
import ow.routing.RoutingAlgorithmConfiguration;

public class DHT<V extends Serializable> {

	private static final int TIMEOUT = 3000;

	private final ServerSocket server;

	/** the other nodes of the overlay */
	private final Set<MessagingAddress> members = new HashSet<MessagingAddress>();

	/** values by key, each with its expiry time and hashed secret */
	private final Map<ID, Map<V, Stored>> store = new HashMap<ID, Map<V, Stored>>();

	private final RoutingAlgorithmConfiguration routing = new RoutingAlgorithmConfiguration();

	private static class Stored {
		final long expires;
		final ByteArray secret;

		Stored(long ttl, ByteArray secret) {
			this.expires = System.currentTimeMillis() + ttl;
			this.secret = secret;
		}
	}

	DHT(int port) throws IOException {
		server = new ServerSocket(port);
		Thread th = new Thread("DHT:" + server.getLocalPort()) {
			public void run() {
				serve();
			}
		};
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Joins the overlay of the node at host:port, taking its members and values.
	 * @return the address of that node
	 * @throws IOException when it cannot be reached
	 */
	@SuppressWarnings("unchecked")
	public MessagingAddress joinOverlay(String host, int port) throws IOException {
		MessagingAddress contact = new MessagingAddress(host, port);
		Object[] reply = (Object[]) call(contact, "join");
		addMember(contact);
		for (MessagingAddress member : (List<MessagingAddress>) reply[0]) {
			addMember(member);
		}
		for (Object[] value : (List<Object[]>) reply[1]) {
			putLocal((ID) value[0], (V) value[1], (Long) value[2], (ByteArray) value[3]);
		}
		return contact;
	}

	/**
	 * Stores value under key on every node for ttl milliseconds.
	 */
	public void put(ID key, V value, long ttl, ByteArray hashedSecret) {
		putLocal(key, value, ttl, hashedSecret);
		for (MessagingAddress member : members()) {
			send(member, "put", key, value, ttl, hashedSecret);
		}
	}

	/**
	 * @return the values under key that have not expired; empty when there are none
	 */
	public synchronized Set<ValueInfo<V>> get(ID key) {
		Set<ValueInfo<V>> ret = new HashSet<ValueInfo<V>>();
		Map<V, Stored> values = store.get(key);
		if (values != null) {
			long now = System.currentTimeMillis();
			for (Iterator<Map.Entry<V, Stored>> it = values.entrySet().iterator(); it.hasNext();) {
				Map.Entry<V, Stored> entry = it.next();
				if (entry.getValue().expires <= now) {
					it.remove();
				} else {
					ret.add(new ValueInfo<V>(entry.getKey()));
				}
			}
		}
		return ret;
	}

	/**
	 * Removes value from key on every node, if hashedSecret is the one it was put with.
	 * @return the removed value, null if nothing was removed
	 */
	public ValueInfo<V> remove(ID key, V value, ByteArray hashedSecret) {
		boolean removed = removeLocal(key, value, hashedSecret);
		for (MessagingAddress member : members()) {
			removed |= Boolean.TRUE.equals(send(member, "remove", key, value, hashedSecret));
		}
		return removed ? new ValueInfo<V>(value) : null;
	}

	public RoutingAlgorithmConfiguration getRoutingAlgorithmConfiguration() {
		return routing;
	}

	private synchronized void putLocal(ID key, V value, long ttl, ByteArray secret) {
		Map<V, Stored> values = store.get(key);
		if (values == null) {
			values = new HashMap<V, Stored>();
			store.put(key, values);
		}
		values.put(value, new Stored(ttl, secret));
	}

	private synchronized boolean removeLocal(ID key, V value, ByteArray secret) {
		Map<V, Stored> values = store.get(key);
		Stored stored = (values == null) ? null : values.get(value);
		if (stored == null || !stored.secret.equals(secret)) {
			return false;
		}
		values.remove(value);
		return true;
	}

	/** the live values as {key, value, ttl left, secret} */
	private synchronized List<Object[]> values() {
		List<Object[]> ret = new ArrayList<Object[]>();
		long now = System.currentTimeMillis();
		for (Map.Entry<ID, Map<V, Stored>> key : store.entrySet()) {
			for (Map.Entry<V, Stored> value : key.getValue().entrySet()) {
				long left = value.getValue().expires - now;
				if (left > 0) {
					ret.add(new Object[] { key.getKey(), value.getKey(), left, value.getValue().secret });
				}
			}
		}
		return ret;
	}

	private synchronized List<MessagingAddress> members() {
		return new ArrayList<MessagingAddress>(members);
	}

	private synchronized void addMember(MessagingAddress member) {
		members.add(member);
	}

	/**
	 * Sends a request to a member; a member that cannot be reached is dropped.
	 * @return the reply, null on failure
	 */
	private Object send(MessagingAddress member, Object... request) {
		try {
			return call(member, request);
		} catch (IOException e) {
			synchronized (this) {
				members.remove(member);
			}
			return null;
		}
	}

	/**
	 * One request and its reply over a new connection. A request is
	 * {operation, port of the sender, arguments...}.
	 */
	private Object call(MessagingAddress to, Object... request) throws IOException {
		Object[] message = new Object[request.length + 1];
		message[0] = request[0];
		message[1] = server.getLocalPort();
		System.arraycopy(request, 1, message, 2, request.length - 1);
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(to.getHost(), to.getPort()), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(message);
			out.flush();
			return new ObjectInputStream(socket.getInputStream()).readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			socket.close();
		}
	}

	private void serve() {
		while (true) {
			final Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				return;
			}
			Thread th = new Thread("DHT:" + server.getLocalPort() + " request") {
				public void run() {
					answer(socket);
				}
			};
			th.setDaemon(true);
			th.start();
		}
	}

	@SuppressWarnings("unchecked")
	private void answer(Socket socket) {
		try {
			socket.setSoTimeout(TIMEOUT);
			Object[] request = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
			String operation = (String) request[0];
			MessagingAddress sender = new MessagingAddress(
					socket.getInetAddress().getHostAddress(), (Integer) request[1]);
			Object reply = Boolean.TRUE;
			if (operation.equals("join")) {
				List<MessagingAddress> others = members();
				others.remove(sender);
				for (MessagingAddress member : others) {
					send(member, "member", sender);
				}
				addMember(sender);
				reply = new Object[] { others, values() };
			} else if (operation.equals("member")) {
				addMember((MessagingAddress) request[2]);
			} else if (operation.equals("put")) {
				putLocal((ID) request[2], (V) request[3], (Long) request[4], (ByteArray) request[5]);
			} else if (operation.equals("remove")) {
				reply = removeLocal((ID) request[2], (V) request[3], (ByteArray) request[4]);
			}
			addMember(sender);
			ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
			out.writeObject(reply);
			out.flush();
		} catch (Exception e) {
			// a broken request is dropped
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
