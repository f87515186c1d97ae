/*
 * Registers the JMF stand-ins of this folder (the capture devices of
 * stubs.jmf.media.protocol.standin and the JPEG encoder) with JMF: run as a main,
 * it writes them into JMF's registry file for the class path it is given.
 */
package stubs.jmf;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.PackageManager;
import javax.media.PlugInManager;

import stubs.jmf.media.protocol.standin.DataSource;

/**
 * Registers the stand-in camera, microphone and JPEG encoder.
 */
public class Register {

	/**
	 * Registers the stand-ins in this JVM only.
	 */
	@SuppressWarnings("unchecked")
	public static void register() {
		Vector<String> prefixes = PackageManager.getProtocolPrefixList();
		if (!prefixes.contains("stubs.jmf")) {
			prefixes.add("stubs.jmf");
			PackageManager.setProtocolPrefixList(prefixes);
		}
		for (CaptureDeviceInfo device : new CaptureDeviceInfo[] { DataSource.CAMERA, DataSource.MICROPHONE }) {
			if (CaptureDeviceManager.getDevice(device.getName()) == null) {
				CaptureDeviceManager.addDevice(device);
			}
		}
		PlugInManager.addPlugIn(JPEGEncoder.class.getName(), JPEGEncoder.INPUT, JPEGEncoder.OUTPUT,
				PlugInManager.CODEC);
	}

	/**
	 * Registers the stand-ins for every JVM with the same class path: JMF reads
	 * its registry from the first <code>jmf.properties</code> found beside a class
	 * path entry (in the folder of a jar, in a folder); where there is none, an
	 * empty one is made beside the first entry.
	 */
	public static void main(String[] args) throws IOException {
		File registry = null;
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			String upper = entry.toUpperCase();
			File dir = upper.endsWith(".JAR") || upper.endsWith(".ZIP")
					? new File(entry).getAbsoluteFile().getParentFile() : new File(entry);
			if (registry == null || new File(dir, "jmf.properties").exists() && !registry.exists()) {
				registry = new File(dir, "jmf.properties");
			}
		}
		registry.createNewFile();
		register();
		PackageManager.commitProtocolPrefixList();
		CaptureDeviceManager.commit();
		PlugInManager.commit();
		System.out.println("JMF stand-ins registered in " + registry);
	}
}
