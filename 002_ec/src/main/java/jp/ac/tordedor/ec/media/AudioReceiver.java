package jp.ac.tordedor.ec.media;

import java.io.IOException;

import javax.media.MediaException;

import net.sourceforge.jsdp.SessionDescription;

/**
 * Receives the audio RTP sessions an SDP describes and plays them
 * (the receiving side of {@link AudioPlayer}).
 */
public class AudioReceiver extends MediaReceiver {

	@Override
	public void receiveMedia(SessionDescription sdp) throws MediaException {
		try {
			super.receiveMedia(sdp);
		} catch (IOException e) {
			throw new MediaException(e.getMessage());
		}
	}
}
