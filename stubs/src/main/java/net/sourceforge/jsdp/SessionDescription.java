/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

import java.util.Vector;

/**
 * A whole session description; {@link #toString()} is its SDP text.
 */
public class SessionDescription {

	final javax.sdp.SessionDescription description;

	SessionDescription(javax.sdp.SessionDescription description) {
		this.description = description;
	}

	public SessionDescription(Version version, Origin origin, SessionName name,
			TimeDescription time) throws SdpException {
		try {
			description = SdpMessageParser.FACTORY.createSessionDescription();
			description.setVersion(version.version);
			description.setOrigin(origin.origin);
			description.setSessionName(name.name);
			Vector<javax.sdp.TimeDescription> times = new Vector<javax.sdp.TimeDescription>();
			times.add(time.description);
			description.setTimeDescriptions(times);
		} catch (javax.sdp.SdpException e) {
			throw new SdpException(e);
		}
	}

	public Connection getConnection() {
		javax.sdp.Connection c = description.getConnection();
		return c == null ? null : new Connection(c);
	}

	public void setConnection(Connection connection) throws SdpException {
		try {
			description.setConnection(connection.connection);
		} catch (javax.sdp.SdpException e) {
			throw new SdpException(e);
		}
	}

	public SessionName getSessionName() {
		return new SessionName(description.getSessionName());
	}

	public void setSessionName(SessionName name) throws SdpException {
		try {
			description.setSessionName(name.name);
		} catch (javax.sdp.SdpException e) {
			throw new SdpException(e);
		}
	}

	public Origin getOrigin() {
		return new Origin(description.getOrigin());
	}

	/**
	 * @return the media descriptions, empty if there are none
	 */
	public MediaDescription[] getMediaDescriptions() {
		try {
			Vector<?> all = description.getMediaDescriptions(false);
			MediaDescription[] ret = new MediaDescription[all == null ? 0 : all.size()];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = new MediaDescription((javax.sdp.MediaDescription) all.get(i));
			}
			return ret;
		} catch (javax.sdp.SdpException e) {
			throw SdpMessageParser.unchecked(e);
		}
	}

	@Override
	public String toString() {
		return description.toString();
	}
}
