package jp.ac.tordedor.ec.media;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SDPGeneratorTest {

	/** main prints a basic SDP, the supported media of an offer, and an answer to an audio offer */
	@Test
	public void mainPrintsItsSessionDescriptions() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush is on, and UTF-8 matches the decoding below.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			SDPGenerator.main(new String[0]);
		} finally {
			// Restored in finally even if main throws, so later tests print to the real stdout.
			System.setOut(old);
		}
		// SDP lines end in CRLF; dropping the CR lets the expectations use \n alone.
		String sdp = out.toString("UTF-8").replace("\r", "");
		assertTrue(sdp, sdp.startsWith("v=0\no=hoge "));
		assertTrue(sdp, sdp.endsWith("m=audio 10 RTP/AVP 0 8\na=rtpmap:0 PCMU/8000\na=rtpmap:8 PCMA/8000\n\n"));
		// The bracket is the start of a printed list's toString: the supported media of the offer.
		assertTrue(sdp, sdp.contains("[m=audio 10 RTP/AVP 0 8\n"));
	}
}
