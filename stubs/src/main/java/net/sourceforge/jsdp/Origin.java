/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

import java.util.Date;

import javax.sdp.SdpFactory;

/**
 * The o= field: user, session id and version, address (IN IP4).
 */
public class Origin {

	final javax.sdp.Origin origin;

	Origin(javax.sdp.Origin origin) {
		this.origin = origin;
	}

	/**
	 * @param user the user name
	 * @param sessionVersion the session version
	 * @param address the originating host address
	 * @throws SdpException
	 */
	public Origin(String user, long sessionVersion, String address)
			throws SdpException {
		try {
			long id = SdpFactory.getNtpTime(new Date());
			this.origin = SdpMessageParser.FACTORY.createOrigin(user, id,
					sessionVersion, "IN", "IP4", address);
		} catch (javax.sdp.SdpException e) {
			throw new SdpException(e);
		}
	}

	public long getSessionID() throws SdpException {
		try {
			return origin.getSessionId();
		} catch (javax.sdp.SdpException e) {
			throw new SdpException(e);
		}
	}

	public void setSessionVersion(long version) throws SdpException {
		try {
			origin.setSessionVersion(version);
		} catch (javax.sdp.SdpException e) {
			throw new SdpException(e);
		}
	}

	public String getUser() {
		try {
			return origin.getUsername();
		} catch (javax.sdp.SdpException e) {
			throw SdpMessageParser.unchecked(e);
		}
	}
}
