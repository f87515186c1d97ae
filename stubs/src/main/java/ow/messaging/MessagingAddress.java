/*
 * Stand-in for Overlay Weaver's ow.messaging.MessagingAddress (Overlay Weaver is
 * served by no registry): the host and DHT port of one node.
 */
package ow.messaging;

import java.io.Serializable;

public final class MessagingAddress implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String host;

	private final int port;

	public MessagingAddress(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof MessagingAddress)) {
			return false;
		}
		MessagingAddress other = (MessagingAddress) obj;
		return host.equals(other.host) && port == other.port;
	}

	@Override
	public int hashCode() {
		return host.hashCode() * 31 + port;
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
