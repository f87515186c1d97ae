/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

/**
 * The v= field.
 */
public class Version {

	final javax.sdp.Version version;

	public Version(int version) throws SdpException {
		this.version = SdpMessageParser.FACTORY.createVersion(version);
	}
}
