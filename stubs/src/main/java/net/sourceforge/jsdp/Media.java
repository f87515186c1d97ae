/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

import java.util.Vector;

/**
 * The m= field: media type, port, protocol and formats.
 */
public class Media {

	final javax.sdp.Media media;

	Media(javax.sdp.Media media) {
		this.media = media;
	}

	public Media(String type, int port, String protocol, String format) {
		Vector<String> formats = new Vector<String>();
		formats.add(format);
		try {
			media = SdpMessageParser.FACTORY.createMedia(type, port, 1, protocol,
					formats);
		} catch (javax.sdp.SdpException e) {
			throw SdpMessageParser.unchecked(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void addMediaFormat(String format) {
		try {
			media.getMediaFormats(true).add(format);
		} catch (javax.sdp.SdpException e) {
			throw SdpMessageParser.unchecked(e);
		}
	}

	public String[] getMediaFormats() {
		try {
			Vector<?> formats = media.getMediaFormats(true);
			return formats.toArray(new String[formats.size()]);
		} catch (javax.sdp.SdpException e) {
			throw SdpMessageParser.unchecked(e);
		}
	}

	public String getMediaType() {
		try {
			return media.getMediaType();
		} catch (javax.sdp.SdpException e) {
			throw SdpMessageParser.unchecked(e);
		}
	}

	public int getPort() {
		try {
			return media.getMediaPort();
		} catch (javax.sdp.SdpException e) {
			throw SdpMessageParser.unchecked(e);
		}
	}
}
