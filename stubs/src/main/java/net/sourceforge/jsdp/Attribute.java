/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

/**
 * An a= field, encoded as a=name:value.
 */
public class Attribute {

	final javax.sdp.Attribute attribute;

	public Attribute(String name, String value) {
		attribute = SdpMessageParser.FACTORY.createAttribute(name, value);
	}
}
