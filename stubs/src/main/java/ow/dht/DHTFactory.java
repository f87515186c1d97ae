/*
 * Stand-in for Overlay Weaver's ow.dht.DHTFactory (Overlay Weaver is served by no
 * registry): makes configurations and starts DHT nodes.
 */
package ow.dht;

import java.io.IOException;
import java.io.Serializable;

public class DHTFactory {

	public static DHTConfiguration getDefaultConfiguration() {
		return new DHTConfiguration();
	}

	/**
	 * Starts a node alone on the configured port.
	 * @throws IOException when the port is taken
	 */
	public static <V extends Serializable> DHT<V> getDHT(DHTConfiguration config) throws IOException {
		return new DHT<V>(config.selfPort);
	}
}
