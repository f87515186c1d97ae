/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

import javax.sdp.SdpFactory;

/**
 * Parses SDP text into a {@link SessionDescription}.
 */
public class SdpMessageParser {

	static final SdpFactory FACTORY = SdpFactory.getInstance();

	/**
	 * @param sdp the SDP text (v=, o=, s=, c=, t= and media lines)
	 * @return the parsed description
	 * @throws IllegalArgumentException if the text is not valid SDP
	 */
	public static SessionDescription getSessionDescription(String sdp) {
		try {
			return new SessionDescription(FACTORY.createSessionDescription(sdp));
		} catch (javax.sdp.SdpException e) {
			throw new IllegalArgumentException("Bad SDP: " + e.getMessage(), e);
		}
	}

	/** Wraps a javax.sdp failure in calls that B makes without a try. */
	static IllegalStateException unchecked(javax.sdp.SdpException e) {
		return new IllegalStateException(e.getMessage(), e);
	}
}
