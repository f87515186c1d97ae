/*
 * Holds a presentity URI, an ordered list of tuples and an optional location, and renders them as
 * a PIDF presence document in toString. equals and hashCode both go through that rendering, so two
 * instances are equal exactly when their documents are the same text.
 */
package jp.ac.tordedor.ec.sip.pidf;

import java.util.ArrayList;
import java.util.List;

import javax.sip.address.URI;

import jp.ac.tordedor.ec.Location;

/**
 * A PIDF presence document (RFC 3863): the presentity's URI and its tuples.
 * {@link #toString()} writes the whole document; each {@link Tuple} writes
 * its own inner elements.
 */
public class PIDFData {

	private final URI uri;

	/**
	 * Tuples are written in insertion order, and getTuples returns this live list, so changes made
	 * through it appear in the output.
	 */
	private final List<Tuple> tuples = new ArrayList<Tuple>();

	private Location location;

	public PIDFData(URI uri) {
		this.uri = uri;
	}

	public URI getURI() {
		return uri;
	}

	public void addTuple(Tuple tuple) {
		tuples.add(tuple);
	}

	public List<Tuple> getTuples() {
		return tuples;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash follow the current text, so adding a tuple or setting a location after
		// storing the object in a hash set changes its hash.
		return obj instanceof PIDFData && toString().equals(obj.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		builder.append("<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"");
		// The URI is appended through its toString, and a null URI writes "null". Neither this
		// value nor the location values are escaped.
		builder.append(uri).append("\">\r\n");
		for (Tuple tuple : tuples) {
			builder.append("<tuple id=\"").append(tuple.id).append("\">\r\n");
			builder.append(tuple.toString());
			builder.append("</tuple>\r\n");
		}
		// The location element is optional and comes after all the tuples; a null location writes
		// nothing.
		if (location != null) {
			builder.append("<location name=\"").append(location.getName());
			builder.append("\" latitude=\"").append(location.getLatitude());
			builder.append("\" longitude=\"").append(location.getLongitude());
			builder.append("\"/>\r\n");
		}
		builder.append("</presence>\r\n");
		return builder.toString();
	}
}
