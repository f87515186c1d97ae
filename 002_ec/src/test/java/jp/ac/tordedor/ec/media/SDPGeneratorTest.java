package jp.ac.tordedor.ec.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Arrays;

import net.sourceforge.jsdp.Media;
import net.sourceforge.jsdp.MediaDescription;
import net.sourceforge.jsdp.SdpMessageParser;
import net.sourceforge.jsdp.SessionDescription;

import org.junit.Test;

public class SDPGeneratorTest {

	/**
	 * An offer is encoded as SDP text and parsed back; the answer keeps the
	 * ports and only the payloads JMF can receive (no G.729 decoder).
	 */
	@Test
	public void offerIsEncodedParsedAndAnswered() throws Exception {
		// Audio payloads 18 and 0 on 22222, video payloads 26 and 34 on 44444, origin user alice,
		// session name talk.
		SessionDescription offer = SDPGenerator.getRequestSessionDescription(
				0, "alice", "talk", InetAddress.getByName("127.0.0.1"),
				Arrays.asList(18, 0), 22222, Arrays.asList(26, 34), 44444);
		String text = offer.toString();
		assertTrue(text, text.contains("m=audio 22222 RTP/AVP 18 0\r\n"));
		// An rtpmap line is written even for the static type 34.
		assertTrue(text, text.contains("a=rtpmap:34 H263/90000\r\n"));

		// The answer is made from the parsed text, as it would be for an offer received off the
		// wire.
		SessionDescription answer = SDPGenerator
				.getResponseSessionDescription(SdpMessageParser
						.getSessionDescription(text));
		assertEquals("127.0.0.1", answer.getConnection().getAddress());
		assertEquals("talk", answer.getSessionName().getValue());
		MediaDescription[] md = answer.getMediaDescriptions();
		assertEquals(2, md.length);
		Media audio = md[0].getMedia();
		assertEquals("audio", audio.getMediaType());
		assertEquals(22222, audio.getPort());
		// 18 (G.729) is dropped, and 0 is kept.
		assertArrayEquals(new String[] { "0" }, audio.getMediaFormats());
		assertArrayEquals(new String[] { "26", "34" }, md[1].getMedia()
				.getMediaFormats());
	}

	/** A media line with no receivable payload is left out of the answer; with none, the answer has no media. */
	@Test
	public void unreceivableMediaIsLeftOut() throws Exception {
		String head = "v=0\r\no=alice 1 1 IN IP4 127.0.0.1\r\ns=talk\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n";
		MediaDescription[] md = SDPGenerator.getResponseSessionDescription(SdpMessageParser.getSessionDescription(
				head + "m=audio 22222 RTP/AVP 18\r\nm=video 44444 RTP/AVP 26\r\n")).getMediaDescriptions();
		// The audio line offers only G.729, so the whole line is dropped and the video line
		// becomes index 0.
		assertEquals(1, md.length);
		assertEquals("video", md[0].getMedia().getMediaType());
		assertEquals(0, SDPGenerator.getResponseSessionDescription(SdpMessageParser.getSessionDescription(
				head + "m=audio 22222 RTP/AVP 18\r\n")).getMediaDescriptions().length);
	}
}
