/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

/**
 * The t= field of an unbounded session (t=0 0).
 */
public class Time {

	final javax.sdp.Time time;

	public Time() throws SdpException {
		try {
			time = SdpMessageParser.FACTORY.createTime();
		} catch (javax.sdp.SdpException e) {
			throw new SdpException(e);
		}
	}
}
