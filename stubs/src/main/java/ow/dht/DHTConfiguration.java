/*
 * Stand-in for Overlay Weaver's ow.dht.DHTConfiguration (Overlay Weaver is served
 * by no registry): the settings of a node; only the port is used.
 */
package ow.dht;

public class DHTConfiguration {

	int selfPort = 3997;

	/** Accepted and ignored: this stand-in has a single routing. */
	public void setRoutingStyle(String routingStyle) {
	}

	/** Accepted and ignored: this stand-in has a single routing. */
	public void setRoutingAlgorithm(String routingAlgorithm) {
	}

	/**
	 * @param port TCP port the node listens on
	 */
	public void setSelfPort(int port) {
		selfPort = port;
	}
}
