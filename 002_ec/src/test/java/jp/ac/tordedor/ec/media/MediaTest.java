package jp.ac.tordedor.ec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.MediaException;
import javax.media.format.AudioFormat;

import net.sourceforge.jsdp.MediaDescription;
import net.sourceforge.jsdp.SdpMessageParser;
import net.sourceforge.jsdp.SessionDescription;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Program B's media over RTP on loopback, with the stand-in capture devices of
 * stubs/. JMF makes AWT objects for its players and processors, so these tests
 * need a display (.ci/run starts Xvfb).
 */
public class MediaTest {

	private static final String HEAD = "v=0\r\no=alice 1 1 IN IP4 127.0.0.1\r\ns=talk\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n";

	@BeforeClass
	public static void registerStandIns() {
		// Registered once before any test builds a receiver or transmitter.
		stubs.jmf.Register.register();
	}

	/**
	 * The camera reaches a receiver on its port as JPEG/RTP; a media line with
	 * an unknown payload is passed over (here there is no microphone to take it
	 * for audio). The receiver offers its video formats. A new description
	 * while it plays opens the sessions again and plays them.
	 */
	@Test(timeout = 60000)
	public void videoFromTransmitterIsPlayedByReceiver() throws Exception {
		int port = freePortPair();
		final MediaReceiver receiver = new MediaReceiver(port);
		// 26, 31 and 34 are the static RTP/AVP types JPEG, H261 and H263.
		assertEquals(Arrays.asList("video 44444 [26, 31, 34]"), lines(receiver.getRequestSessionDescription()));
		final Exception[] failure = new Exception[1];
		// receiveMedia() is run on its own thread because the transmitter has to be started while
		// it waits; any exception is carried out in failure[0].
		Thread waiting = new Thread() {
			public void run() {
				try {
					receiver.receiveMedia();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		waiting.start();
		// A static field: this setting stays for later tests in the same JVM.
		MediaTransmitter.defaultAudioDeviceName = "no microphone";
		MediaTransmitter transmitter = new MediaTransmitter();
		// Payload 96 is dynamic and has no rtpmap, so the audio line is passed over. It gets a
		// port pair of its own so that nothing shares the video port.
		transmitter.sendMedia(SdpMessageParser.getSessionDescription(HEAD + "m=audio " + freePortPair()
				+ " RTP/AVP 96\r\nm=video " + port + " RTP/AVP 26\r\n"));
		// Bounded at 35 s so a hang fails within the test's 60 s timeout.
		waiting.join(35000);
		assertNull(failure[0]);
		assertTrue(transmitter.isPlaying());
		waitForPlaying(receiver);
		assertNotNull(receiver.getVisualComponent());
		// The same port again, while the receiver is already playing.
		receiver.receiveMedia(SdpMessageParser.getSessionDescription(HEAD + "m=video " + port + " RTP/AVP 26\r\n"));
		waitForPlaying(receiver);
		transmitter.close();
		receiver.close();
	}

	/**
	 * With audio and video, the stream that arrives after the first is played
	 * too. (The receiver stays open: with no sound device its audio player
	 * cannot start, and closing it then waits for ever in JMF's deallocate.)
	 */
	@Test(timeout = 60000)
	public void laterStreamIsPlayedToo() throws Exception {
		int audio = freePortPair(), video = freePortPair();
		// µ-law at 8000 Hz, 8-bit mono, which is RTP/AVP payload 0.
		AudioTransmitter sound = new AudioTransmitter("127.0.0.1", audio, new AudioFormat("ULAW/rtp", 8000, 8, 1));
		sound.play();
		MediaReceiver receiver = new MediaReceiver();
		// The audio is already being sent before the receiver opens, and the video starts only
		// afterwards, so the video is the later stream.
		receiver.receiveMedia(SdpMessageParser.getSessionDescription(HEAD + "m=audio " + audio + " RTP/AVP 0\r\nm=video "
				+ video + " RTP/AVP 26\r\n"));
		MediaTransmitter camera = new MediaTransmitter();
		camera.sendMedia(SdpMessageParser.getSessionDescription(HEAD + "m=video " + video + " RTP/AVP 26\r\n"));
		waitForPlaying(receiver);
		camera.close();
		sound.close();
	}

	/** AudioPlayer answers with the session's name and the offered formats JMF can decode (no G.729). */
	@Test
	public void audioPlayerAnswersOffer() throws Exception {
		AudioPlayer player = new AudioPlayer("127.0.0.1", 20023);
		SessionDescription answer = player.getResponseSessionDescription(SdpMessageParser
				.getSessionDescription(HEAD + "m=audio 22224 RTP/AVP 18 0 3\r\n"));
		assertEquals("talk", answer.getSessionName().getValue());
		assertEquals("alice", answer.getOrigin().getUser());
		assertEquals("127.0.0.1", answer.getConnection().getAddress());
		// 18 (G.729) is dropped; 0 and 3 are kept in the order offered.
		assertEquals(Arrays.asList("audio 20023 [0, 3]"), lines(answer));
	}

	/** An offer without audio, or only with G.729, is refused: no media line in the answer, nothing sent. */
	@Test
	public void audioPlayerRefusesOfferItCannotTake() throws Exception {
		AudioPlayer player = new AudioPlayer("127.0.0.1", 20023);
		// A video-only offer and a G.729-only offer.
		for (String m : new String[] { "m=video 44444 RTP/AVP 26\r\n", "m=audio 22224 RTP/AVP 18\r\n" }) {
			assertFalse(player.isAvailable(HEAD + m));
			assertEquals(0, player.getResponseSessionDescription(SdpMessageParser.getSessionDescription(HEAD + m))
					.getMediaDescriptions().length);
			try {
				player.sendMediaStream(HEAD + m);
				fail(m);
			} catch (MediaException e) {
				// refused
			}
		}
	}

	/** A locator JMF has no processor for, or a format it cannot encode, is reported to the caller. */
	@Test(timeout = 30000)
	public void audioTransmitterReportsFailure() throws Exception {
		// Each pair of locator and format must make the constructor throw MediaException.
		for (String[] c : new String[][] { { "nosuch://mic", "ULAW/rtp" }, { null, "g729/rtp" } }) {
			try {
				new AudioTransmitter(c[0], "127.0.0.1", freePortPair(), new AudioFormat(c[1], 8000, 8, 1));
				fail(c[1]);
			} catch (MediaException e) {
				// reported
			}
		}
	}

	/**
	 * AudioTransmitter sends the microphone as µ-law; AudioPlayer receives it on
	 * the offered port and has a player for it. (With no sound device the player
	 * is realized but cannot start, so it does not count as playing here.)
	 */
	@Test(timeout = 60000)
	public void audioStreamIsReceivedByAudioPlayer() throws Exception {
		int port = freePortPair();
		AudioTransmitter transmitter = new AudioTransmitter("127.0.0.1", port, new AudioFormat("ULAW/rtp", 8000, 8, 1));
		transmitter.play();
		AudioPlayer player = new AudioPlayer();
		player.receiveMediaStream(HEAD + "m=audio " + port + " RTP/AVP 0\r\n");
		assertNotNull(player.getReceiverController());
		player.stopReceivingMediaStream();
		transmitter.close();
	}

	private static void waitForPlaying(MediaReceiver receiver) throws InterruptedException {
		// Polls for up to 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && !receiver.isPlaying(); i++) {
			Thread.sleep(100);
		}
		assertTrue(receiver.isPlaying());
	}

	/** "type port [payloads]" for each media line */
	private static List<String> lines(SessionDescription sdp) {
		List<String> lines = new ArrayList<String>();
		for (MediaDescription md : sdp.getMediaDescriptions()) {
			lines.add(md.getMedia().getMediaType() + " " + md.getMedia().getPort() + " "
					+ Arrays.toString(md.getMedia().getMediaFormats()));
		}
		return lines;
	}

	/** an even port whose next port is free too (RTP and RTCP) */
	private static int freePortPair() throws IOException {
		while (true) {
			// Port 0 lets the OS choose; the socket is closed at once so the port can be bound
			// again.
			DatagramSocket rtp = new DatagramSocket(0);
			int port = rtp.getLocalPort();
			rtp.close();
			// RTP takes the even port and RTCP the next odd one, so odd ports are skipped and port
			// + 1 must be free too.
			if (port % 2 == 0) {
				try {
					new DatagramSocket(port + 1).close();
					return port;
				} catch (SocketException e) {
					// taken: try another
				}
			}
		}
	}
}
