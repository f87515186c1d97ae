/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

/**
 * The s= field.
 */
public class SessionName {

	final javax.sdp.SessionName name;

	SessionName(javax.sdp.SessionName name) {
		this.name = name;
	}

	public SessionName(String name) throws SdpException {
		this(SdpMessageParser.FACTORY.createSessionName(name));
	}

	public String getValue() {
		try {
			return name.getValue();
		} catch (javax.sdp.SdpException e) {
			throw SdpMessageParser.unchecked(e);
		}
	}

	/**
	 * @return the session name itself (not the encoded s= line)
	 */
	@Override
	public String toString() {
		return getValue();
	}
}
