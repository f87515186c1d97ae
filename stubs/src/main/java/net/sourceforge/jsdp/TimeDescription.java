/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

/**
 * A time description: one t= field.
 */
public class TimeDescription {

	final javax.sdp.TimeDescription description;

	public TimeDescription(Time time) throws SdpException {
		try {
			description = SdpMessageParser.FACTORY.createTimeDescription(time.time);
		} catch (javax.sdp.SdpException e) {
			throw new SdpException(e);
		}
	}
}
