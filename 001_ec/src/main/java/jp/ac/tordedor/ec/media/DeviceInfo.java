package jp.ac.tordedor.ec.media;

import java.awt.Dimension;

import javax.media.Format;
import javax.media.control.FormatControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.DataSource;

/**
 * Helpers for capture devices: set a capture format, and name a format the way
 * the default device settings of {@link MediaTransmitter} are written.
 */
public class DeviceInfo {

	/**
	 * Sets the given format on the first format control of a capture source
	 * that accepts it.
	 * @return true if a control took the format
	 */
	public static boolean setFormat(DataSource ds, Format format) {
		if (format == null || !(ds instanceof CaptureDevice)) {
			return false;
		}
		for (FormatControl control : ((CaptureDevice) ds).getFormatControls()) {
			for (Format supported : control.getSupportedFormats()) {
				if (supported.matches(format) && control.setFormat(format) != null) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return "size=WxH, encoding=E, maxdatalength=N" for a video format,
	 *         the lower-cased format for an audio format
	 */
	public static String formatToString(Format format) {
		if (format instanceof VideoFormat) {
			VideoFormat video = (VideoFormat) format;
			Dimension size = video.getSize();
			String dimension = (size == null) ? "?x?" : size.width + "x" + size.height;
			return "size=" + dimension + ", encoding=" + video.getEncoding()
					+ ", maxdatalength=" + video.getMaxDataLength();
		}
		if (format instanceof AudioFormat) {
			return format.toString().toLowerCase();
		}
		return String.valueOf(format);
	}
}
