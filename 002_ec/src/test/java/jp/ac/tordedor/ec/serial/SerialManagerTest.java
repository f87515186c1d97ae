package jp.ac.tordedor.ec.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SerialManagerTest {

	/**
	 * Lines the Moxa stand-in writes to its port reach a listener of the
	 * SerialManager plugin as MoxaSensorData; a line shorter than the time
	 * stamp is skipped and the reader goes on.
	 */
	@Test
	public void linesFromThePortReachTheListeners() throws Exception {
		// Reserves a unique name and then deletes the file; the script creates the port at that
		// path.
		File port = File.createTempFile("moxa", "");
		port.delete();
		// The path is relative, so the working directory must be the module directory.
		Process device = new ProcessBuilder("sh", "../stubs/moxa-sensor.sh",
				port.getPath()).redirectErrorStream(true).start();
		try {
			// Waits up to 50 × 100 ms = 5 s for the script to create the port.
			for (int i = 0; i < 50 && !port.exists(); i++) {
				Thread.sleep(100);
			}
			// a pseudo-terminal is not among the names RXTX scans
			System.setProperty("gnu.io.rxtx.SerialPorts", port.getPath());
			SerialManager manager = new SerialManager();
			Properties prop = new Properties();
			prop.setProperty("port", port.getPath());
			prop.setProperty("SerialInputParser", TemperatureParser.class.getName());
			// as Main loads the plugin
			manager.init(null, prop);
			final BlockingQueue<SensorData> read = new LinkedBlockingQueue<SensorData>();
			// The listener is added before any line is written, so no reading goes out before it
			// is there.
			manager.addSerialListener(new SerialListener() {
				public void serialPerformed(SerialEvent e) {
					read.add(e.getSensorData());
				}
			});

			OutputStream lines = device.getOutputStream();
			// Three lines; the middle one is expected to be skipped.
			lines.write("21.5\n!2301\n22.0\n".getBytes("US-ASCII"));
			lines.flush();
			SensorData first = read.poll(10, TimeUnit.SECONDS);
			SensorData second = read.poll(10, TimeUnit.SECONDS);
			assertTrue(first instanceof MoxaSensorData);
			assertEquals("SENSOR_TYPE_COLOR value=21.5 seq=" + first.getSeqNumber()
					+ " src=0 pan=1 rssi=0", first.toString());
			assertEquals("22.0", second.getSensorValue());
			// Consecutive numbers: the skipped line used no sequence number.
			assertEquals(first.getSeqNumber() + 1, second.getSeqNumber());
			// Nothing more arrives within 500 ms, so the skipped line gave no reading of its own.
			assertNull(read.poll(500, TimeUnit.MILLISECONDS));
		} finally {
			// Closing the script's input lets it end; it is destroyed if it is still running after
			// 5 s.
			device.getOutputStream().close();
			device.waitFor(5, TimeUnit.SECONDS);
			device.destroy();
			// RXTX's lock file of the port, which SerialManager never closes
			new File("/var/lock/LCK.." + port.getName()).delete();
		}
	}
}
