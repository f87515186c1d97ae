/*
 * Stand-in for jSDP (net.sourceforge.jsdp), which no registry serves: only the
 * members program B calls, under the names B uses. Parsing and encoding are
 * handed on to javax.sdp (JAIN-SIP RI).
 */
package net.sourceforge.jsdp;

import gov.nist.javax.sdp.MediaDescriptionImpl;

/**
 * A media description: its m= field and a= fields.
 */
public class MediaDescription {

	final javax.sdp.MediaDescription description;

	MediaDescription(javax.sdp.MediaDescription description) {
		this.description = description;
	}

	/**
	 * @param media the m= field; later changes to it show in this description
	 */
	public MediaDescription(Media media) {
		description = new MediaDescriptionImpl();
		try {
			description.setMedia(media.media);
		} catch (javax.sdp.SdpException e) {
			throw SdpMessageParser.unchecked(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void addAttribute(Attribute attribute) {
		description.getAttributes(true).add(attribute.attribute);
	}

	public Media getMedia() {
		return new Media(description.getMedia());
	}

	/**
	 * @return the m= line followed by its a= lines
	 */
	public String encode() {
		return description.toString();
	}
}
