package jp.ac.tordedor.ec.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.media.MediaException;
import javax.sdp.MediaDescription;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Media over RTP on loopback, with the stand-in capture devices of stubs/.
 * JMF makes AWT objects while it builds players and processors, so these tests
 * need a display (.ci/run starts Xvfb).
 */
public class MediaTest {

	/** the session lines of a description on loopback */
	private static final String SDP = "v=0\r\no=test 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n";

	@BeforeClass
	public static void registerStandIns() {
		// Registered once, before any test builds a player or processor.
		stubs.jmf.Register.register();
	}

	/** The transmitter's offer, the receiver's answer, then video from the stand-in camera. */
	@Test(timeout = 60000)
	public void transmitterSendsVideoToReceiverAsAnswered() throws Exception {
		int port = freePortPair();
		MediaTransmitter transmitter = new MediaTransmitter();
		// With audio off, the offer and the answer hold only the video line.
		transmitter.enableAudio(false);
		transmitter.setVideoPort(port);
		SessionDescription offer = transmitter.getRequestSessionDescription();
		SessionDescription answer = new MediaReceiver().getResponseSessionDescription(offer);
		// A round trip through text checks that the answer parses as the SDP it prints.
		answer = SdpFactory.getInstance().createSessionDescription(answer.toString());
		assertEquals(Arrays.asList("video " + port + " [26, 34]"), lines(answer));

		final MediaReceiver receiver = new MediaReceiver(answer);
		// terminated by the close for a new description, then by the BYE
		final CountDownLatch received = new CountDownLatch(1), terminated = new CountDownLatch(2);
		receiver.addMediaListener(new MediaListener() {
			public void receiveMedia(MediaReceiveEvent evt) {
				received.countDown();
			}

			public void terminateMedia(MediaReceiveEvent evt) {
				terminated.countDown();
			}
		});
		// The waiting thread's exception is kept here so the test thread can assert on it after
		// the join.
		final Exception[] failure = new Exception[1];
		Thread waiting = new Thread() {
			public void run() {
				try {
					// This call blocks until media arrives, so it runs on its own thread while the
					// transmitter sends.
					receiver.receiveMedia();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		};
		waiting.start();
		transmitter.sendMedia(answer);
		// 35 s leaves room within the 60 s test timeout for the rest of the checks.
		waiting.join(35000);
		assertEquals(null, failure[0]);
		// A zero timeout means the count must already be zero; nothing more is awaited here.
		assertTrue(received.await(0, TimeUnit.SECONDS));
		assertTrue(transmitter.isPlaying());
		assertTrue(playing(receiver));
		receiver.receiveMedia(answer); // a new description while playing: the session opens again and plays
		assertTrue(playing(receiver));
		receiver.stop();
		assertFalse(receiver.isPlaying());
		// JMF takes a BYE only from a sender known by its first RTCP report, sent within 5 s
		Thread.sleep(6000);
		transmitter.close();
		assertTrue("no BYE", terminated.await(10, TimeUnit.SECONDS));
	}

	/** An answer leaves out media it can't receive; every receiver offers its own formats once. */
	@Test
	public void answerAndOfferCarryOnlyReceivableFormats() throws Exception {
		// The offer's video line carries only 31, which the answer must leave out.
		List<Integer> h261 = Arrays.asList(31);
		SessionDescription offer = SDPGenerator.getRequestSessionDescription(0, "test", "-", "127.0.0.1",
				Arrays.asList(0, 8), 5000, h261, 5002);
		assertEquals(Arrays.asList("audio 5000 [0, 8]"), lines(SDPGenerator.getResponseSessionDescription(offer)));
		// The application line does not use RTP/AVP, so only the audio line is answered.
		offer = SdpFactory.getInstance().createSessionDescription(SDP
				+ "m=application 5006 udp wb\r\nm=audio 5000 RTP/AVP 0\r\n");
		assertEquals(Arrays.asList("audio 5000 [0]"), lines(SDPGenerator.getResponseSessionDescription(offer)));

		// A receiver made first, so the next one's offer shows each format once.
		new MediaReceiver();
		assertEquals(Arrays.asList("video 44444 [26, 31, 34]"),
				lines(new MediaReceiver(5004).getRequestSessionDescription()));
	}

	/** Media lines with an unknown or a non-numeric payload are passed over and the next one is sent. */
	@Test(timeout = 30000)
	public void transmitterSkipsUnknownPayload() throws Exception {
		DatagramSocket socket = new DatagramSocket(freePortPair());
		// The audio line has payload 96 and no rtpmap, and the application line has a non-numeric
		// format, so only the video line reaches the socket.
		String sdp = SDP + "m=audio 9 RTP/AVP 96\r\nm=application 9 udp wb\r\nm=video " + socket.getLocalPort()
				+ " RTP/AVP 26\r\n";
		MediaTransmitter transmitter = new MediaTransmitter();
		transmitter.sendMedia(SdpFactory.getInstance().createSessionDescription(sdp));
		assertEquals(26, payloadType(socket));
		transmitter.close();
		socket.close();
	}

	/** AudioTransmitter sends a WAV file as GSM over RTP. */
	@Test(timeout = 30000)
	public void audioTransmitterSendsFile() throws Exception {
		// 16000 bytes are 8000 16-bit samples, which is 1 s at 8 kHz mono, of a 440 Hz tone at
		// amplitude 8000.
		byte[] pcm = new byte[16000];
		for (int i = 0; i < pcm.length / 2; i++) {
			short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			// Low byte first, matching bigEndian false in the format below.
			pcm[2 * i] = (byte) sample;
			pcm[2 * i + 1] = (byte) (sample >> 8);
		}
		File wav = File.createTempFile("tone", ".wav");
		wav.deleteOnExit();
		javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 16, 1, true, false);
		javax.sound.sampled.AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format,
				pcm.length / 2), AudioFileFormat.Type.WAVE, wav);

		DatagramSocket socket = new DatagramSocket(freePortPair());
		AudioTransmitter transmitter = new AudioTransmitter(wav.toURI().toString(), "127.0.0.1",
				socket.getLocalPort());
		transmitter.play();
		// Static RTP payload type 3 is GSM.
		assertEquals(3, payloadType(socket));
		transmitter.close();
		socket.close();
	}

	/** AudioTransmitter throws, neither ending the JVM nor waiting for ever, for a missing file and one it can't read. */
	@Test(timeout = 60000)
	public void audioTransmitterThrowsForUnusableFile() throws Exception {
		File empty = File.createTempFile("empty", ".wav");
		empty.deleteOnExit();
		// The first URI names no file; the second names an empty file with no WAV header.
		for (String media : new String[] { empty.toURI() + ".missing", empty.toURI().toString() }) {
			try {
				new AudioTransmitter(media, "127.0.0.1", freePortPair());
				fail(media);
			} catch (MediaException expected) {
			}
		}
	}

	/** On a multicast address the adapter sends to the group, also after it has heard its own packet. */
	@Test(timeout = 30000)
	public void adapterKeepsSendingToGroup() throws Exception {
		int port = freePortPair();
		MulticastSocket member = new MulticastSocket(port);
		// An administratively scoped IPv4 group; the fallback is a transient link-local IPv6
		// group.
		InetAddress group = InetAddress.getByName("239.255.0.77");
		try {
			member.joinGroup(group);
		} catch (IOException e) { // no IPv4 multicast route (as in a bare network namespace)
			member.joinGroup(group = InetAddress.getByName("ff12::77"));
		}
		member.setSoTimeout(5000);
		RTPSocketAdapter adapter = new RTPSocketAdapter(group, port, 1);
		for (int i = 0; i < 2; i++) {
			adapter.getDataOutputStream().write(new byte[] { 1 }, 0, 1);
			// A missing packet fails the test, because receive throws after the 5 s timeout.
			member.receive(new DatagramPacket(new byte[1], 1));
			Thread.sleep(500); // the adapter hears its own packet too
		}
		adapter.close();
		member.close();
	}

	/** "type port [payloads]" for each media line */
	@SuppressWarnings("unchecked")
	private static List<String> lines(SessionDescription sdp) throws Exception {
		List<String> lines = new Vector<String>();
		// With true, the call gives an empty vector rather than null when there are no media
		// lines.
		for (MediaDescription md : (Vector<MediaDescription>) sdp.getMediaDescriptions(true)) {
			lines.add(md.getMedia().getMediaType() + " " + md.getMedia().getMediaPort() + " "
					+ md.getMedia().getMediaFormats(true));
		}
		return lines;
	}

	/** whether the receiver plays within 5 s */
	private static boolean playing(MediaReceiver receiver) throws InterruptedException {
		// 50 tries of 100 ms each, so 5 s in all.
		for (int i = 0; i < 50 && !receiver.isPlaying(); i++) {
			Thread.sleep(100);
		}
		return receiver.isPlaying();
	}

	/** the payload type of the first RTP packet */
	private static int payloadType(DatagramSocket socket) throws IOException {
		// 65536 bytes hold any UDP datagram.
		byte[] packet = new byte[65536];
		socket.setSoTimeout(10000);
		socket.receive(new DatagramPacket(packet, packet.length));
		// The top two bits of the first byte are the RTP version, which must be 2.
		assertEquals(2, (packet[0] & 0xff) >> 6);
		// The low seven bits of the second byte are the payload type; the high bit is the marker.
		return packet[1] & 0x7f;
	}

	/** an even port whose next port is free too (RTP and RTCP) */
	private static int freePortPair() throws IOException {
		while (true) {
			DatagramSocket rtp = new DatagramSocket(0);
			int port = rtp.getLocalPort();
			rtp.close();
			// RTP takes the even port and RTCP the next, odd one.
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
