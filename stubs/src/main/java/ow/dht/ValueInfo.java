/*
 * Stand-in for Overlay Weaver's ow.dht.ValueInfo (Overlay Weaver is served by no
 * registry): one value found under a key.
 */
package ow.dht;

public class ValueInfo<V> {

	private final V value;

	ValueInfo(V value) {
		this.value = value;
	}

	public V getValue() {
		return value;
	}
}
