package jp.ac.tordedor.ec.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class EntityImplTest {

	/** main adds a sensor and removes it again: it prints 1 then 0 */
	@Test
	public void mainPrintsTheSensorCountAfterAddAndRemove() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Autoflush, so everything printed reaches out before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			EntityImpl.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// \r is removed so the test holds with either line separator.
		assertEquals("1\n0\n", out.toString().replace("\r", ""));
	}

	/** the PIDF timestamp ends in Z: it is the time now in UTC, whatever the host's zone */
	@Test
	public void pidfTimestampIsNowInUtc() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// An offset other than UTC: a local-time stamp would be 9.5 h off, far beyond the 5 s
		// tolerance.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:30"));
		String pidf;
		try {
			// EntityImpl loaded anew, so that it starts in that zone
			String[] paths = System.getProperty("java.class.path").split(File.pathSeparator);
			URL[] cp = new URL[paths.length];
			for (int i = 0; i < paths.length; i++) {
				cp[i] = new File(paths[i]).toURI().toURL();
			}
			// The null parent makes this loader load EntityImpl itself, so its static state starts
			// under the changed zone.
			Object entity = new URLClassLoader(cp, null).loadClass(EntityImpl.class.getName())
					.getConstructor(String.class).newInstance("sip:p@127.0.0.1");
			pidf = (String) entity.getClass().getMethod("createPIDF").invoke(entity);
		} finally {
			// Restored even when loading or invoking fails, so later tests see the host's zone.
			TimeZone.setDefault(zone);
		}
		Matcher m = Pattern.compile("<timestamp>(.*)</timestamp>").matcher(pidf);
		assertTrue(pidf, m.find());
		// The 'Z' is a literal, and the zone is set to UTC.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Must be within 5000 ms of now.
		assertEquals(m.group(1), System.currentTimeMillis(), utc.parse(m.group(1)).getTime(), 5000);
	}
}
