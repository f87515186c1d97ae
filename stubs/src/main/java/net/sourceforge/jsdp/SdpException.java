/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

/**
 * A session description could not be built.
 */
public class SdpException extends Exception {

	private static final long serialVersionUID = 1L;

	public SdpException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
