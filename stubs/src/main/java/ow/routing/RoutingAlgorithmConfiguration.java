/*
 * Stand-in for Overlay Weaver's ow.routing.RoutingAlgorithmConfiguration (Overlay
 * Weaver is served by no registry): the size of the DHT's keys.
 */
package ow.routing;

public class RoutingAlgorithmConfiguration {

	/**
	 * @return 20: keys are whole SHA-1 digests
	 */
	public int getIDSizeInByte() {
		return 20;
	}
}
