package jp.ac.tordedor.ec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Program A started with no arguments from 001_ec/, as the README says: it starts SIP,
 * finds no peer, starts a DHT alone and adds the entities of ./config/entities.xml.
 * It uses the program's fixed ports (SIP 5060, DHT 3997, broadcast 9674).
 */
public class MainTest {

	@Test(timeout = 30000)
	public void startsAloneAndAddsTheConfiguredEntities() throws Exception {
		// Same JVM and classpath as the test, started in the test's working directory, so its
		// config/entities.xml is read.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator
				+ "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"),
				Main.class.getName());
		builder.redirectErrorStream(true);
		final Process process = builder.start();
		final StringBuffer out = new StringBuffer();
		new Thread() {
			public void run() {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					for (String line; (line = reader.readLine()) != null;) {
						out.append(line).append('\n');
					}
				} catch (Exception e) {
				}
			}
		}.start();
		try {
			// Has no timeout of its own; the test's 30 s timeout bounds the wait.
			while (out.indexOf("A DHT object initialized.") < 0) {
				Thread.sleep(100);
			}
			// the queued entities go into the DHT right after it starts
			Thread.sleep(1000);
		} finally {
			process.destroy();
		}
		String output = out.toString();
		// Expected order: the entity adds, then "Peer Not Found.", then the DHT start.
		int added = output.indexOf("add TestEntity\nadd Thermometer\n");
		int alone = output.indexOf("Peer Not Found.");
		assertTrue(output, added >= 0 && alone > added
				&& output.indexOf("A DHT object initialized.") > alone);
		assertFalse(output, output.contains("Exception"));
	}
}
