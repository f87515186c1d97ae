package jp.ac.tordedor.ec.media;

import java.io.IOException;

import javax.media.MediaException;

import net.sourceforge.jsdp.SessionDescription;

/**
 * Receives the audio RTP sessions an SDP describes and plays them
 * (the receiving side of {@link AudioPlayer}).
 */
public class AudioReceiver extends MediaReceiver {

	private boolean playing = false;

	public AudioReceiver() {
		addMediaListener(new MediaListener() {
			public void receiveMedia(MediaReceiveEvent e) {
				playing = true;
			}

			public void terminateMedia(MediaReceiveEvent e) {
				playing = false;
			}
		});
	}

	@Override
	public void receiveMedia(SessionDescription sdp) throws MediaException {
		try {
			super.receiveMedia(sdp);
		} catch (IOException e) {
			throw new MediaException(e.getMessage());
		}
	}

	@Override
	public void stop() {
		super.stop();
		playing = false;
	}

	/**
	 * @return true while the audio received is being played
	 */
	@Override
	public boolean isPlaying() {
		return playing;
	}
}
