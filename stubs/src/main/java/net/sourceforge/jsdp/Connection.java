/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

/**
 * The c= field (IN IP4 address).
 */
public class Connection {

	final javax.sdp.Connection connection;

	Connection(javax.sdp.Connection connection) {
		this.connection = connection;
	}

	public Connection(String address) throws SdpException {
		try {
			connection = SdpMessageParser.FACTORY.createConnection(address);
		} catch (javax.sdp.SdpException e) {
			throw new SdpException(e);
		}
	}

	public String getAddress() {
		try {
			return connection.getAddress();
		} catch (javax.sdp.SdpException e) {
			throw SdpMessageParser.unchecked(e);
		}
	}
}
