/*
 * Stand-in for the capture devices of JMF (a camera and a microphone), which this
 * machine lacks. A capture DataSource for the locators standin://video and
 * standin://audio: it pushes a generated picture (colour bars that drift sideways)
 * or a 440 Hz tone, in real time. stubs.jmf.Register registers both devices with
 * JMF's CaptureDeviceManager.
 */
package stubs.jmf.media.protocol.standin;

import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;

import javax.media.Buffer;
import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.AudioFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

/**
 * A generated camera or microphone, chosen by the locator's remainder.
 */
public class DataSource extends PushBufferDataSource implements CaptureDevice {

	private static final int W = 352, H = 288;

	/** The camera: YUV 4:2:0, 352x288, 15 frames a second; its name holds the one MediaTransmitter looks for. */
	public static final CaptureDeviceInfo CAMERA = new CaptureDeviceInfo(
			"vfw:Microsoft WDM Image Capture (Win32):0 (EC stand-in camera)", new MediaLocator("standin://video"),
			new Format[] { new YUVFormat(new Dimension(W, H), W * H * 3 / 2, Format.byteArray, 15f,
					YUVFormat.YUV_420, W, W / 2, 0, W * H, W * H + W * H / 4) });

	/** The microphone: LINEAR, 8 kHz, 8-bit, mono, unsigned; its name holds the one MediaTransmitter looks for. */
	public static final CaptureDeviceInfo MICROPHONE = new CaptureDeviceInfo(
			"DirectSoundCapture (EC stand-in microphone)", new MediaLocator("standin://audio"),
			new Format[] { new AudioFormat(AudioFormat.LINEAR, 8000, 8, 1, AudioFormat.NOT_SPECIFIED,
					AudioFormat.UNSIGNED) });

	/** Y, U, V of white, yellow, cyan, green, magenta, red, blue, black */
	private static final int[][] BARS = { { 235, 128, 128 }, { 210, 16, 146 }, { 170, 166, 16 },
			{ 145, 54, 34 }, { 106, 202, 222 }, { 81, 90, 240 }, { 41, 240, 110 }, { 16, 128, 128 } };

	private CaptureDeviceInfo device;

	private Stream stream;

	private final FormatControl control = new FormatControl() {
		public Format getFormat() {
			return device.getFormats()[0];
		}

		public Format setFormat(Format format) {
			return format.matches(getFormat()) ? getFormat() : null;
		}

		public Format[] getSupportedFormats() {
			return device.getFormats();
		}

		public boolean isEnabled() {
			return true;
		}

		public void setEnabled(boolean enabled) {
		}

		public Component getControlComponent() {
			return null;
		}
	};

	public void setLocator(MediaLocator locator) {
		super.setLocator(locator);
		device = locator.getRemainder().indexOf("audio") >= 0 ? MICROPHONE : CAMERA;
	}

	public CaptureDeviceInfo getCaptureDeviceInfo() {
		return device;
	}

	public FormatControl[] getFormatControls() {
		return new FormatControl[] { control };
	}

	public String getContentType() {
		return ContentDescriptor.RAW;
	}

	public void connect() throws IOException {
		if (stream == null) {
			stream = new Stream(control.getFormat());
		}
	}

	public void disconnect() {
		stop();
		stream = null;
	}

	public void start() {
		stream.start();
	}

	public void stop() {
		if (stream != null) {
			stream.stop();
		}
	}

	public PushBufferStream[] getStreams() {
		return new PushBufferStream[] { stream };
	}

	public Object[] getControls() {
		return new Object[] { control };
	}

	public Object getControl(String type) {
		return type.equals(FormatControl.class.getName()) ? control : null;
	}

	public Time getDuration() {
		return DURATION_UNKNOWN;
	}

	/**
	 * The one stream: a thread hands each frame (or 20 ms of sound) to the
	 * transfer handler, which reads it.
	 */
	private static class Stream implements PushBufferStream, Runnable {

		private final Format format;

		private final boolean video;

		/** nanoseconds between two buffers */
		private final long period;

		private long count = 0;

		/** the thread that pushes, null when stopped */
		private volatile Thread thread;

		private BufferTransferHandler handler;

		Stream(Format format) {
			this.format = format;
			this.video = format instanceof YUVFormat;
			this.period = video ? 1000000000L / 15 : 20000000L;
		}

		synchronized void start() {
			if (thread == null) {
				thread = new Thread(this, "standin:" + (video ? "video" : "audio"));
				thread.setDaemon(true);
				thread.start();
			}
		}

		synchronized void stop() {
			thread = null;
		}

		public void run() {
			long begin = System.nanoTime();
			for (long n = 0; thread == Thread.currentThread(); n++) {
				BufferTransferHandler h = handler;
				if (h != null) {
					h.transferData(this);
				}
				long wait = begin + (n + 1) * period - System.nanoTime();
				try {
					Thread.sleep(Math.max(0, wait / 1000000));
				} catch (InterruptedException e) {
					return;
				}
			}
		}

		public synchronized void read(Buffer buffer) {
			byte[] data = video ? picture(count) : tone(count);
			buffer.setData(data);
			buffer.setOffset(0);
			buffer.setLength(data.length);
			buffer.setFormat(format);
			buffer.setTimeStamp(count * period);
			buffer.setSequenceNumber(count++);
			buffer.setFlags(Buffer.FLAG_LIVE_DATA | Buffer.FLAG_KEY_FRAME);
		}

		/** colour bars, moved 4 pixels to the left in each frame */
		private static byte[] picture(long n) {
			byte[] yuv = new byte[W * H * 3 / 2];
			int shift = (int) (n * 4 % W);
			for (int y = 0; y < H; y++) {
				for (int x = 0; x < W; x++) {
					int[] bar = BARS[(x + shift) % W * BARS.length / W];
					yuv[y * W + x] = (byte) bar[0];
					if (x % 2 == 0 && y % 2 == 0) {
						int uv = y / 2 * W / 2 + x / 2;
						yuv[W * H + uv] = (byte) bar[1];
						yuv[W * H * 5 / 4 + uv] = (byte) bar[2];
					}
				}
			}
			return yuv;
		}

		/** 20 ms of a 440 Hz sine, unsigned 8-bit */
		private static byte[] tone(long n) {
			byte[] pcm = new byte[160];
			for (int i = 0; i < pcm.length; i++) {
				pcm[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * (n * pcm.length + i) / 8000));
			}
			return pcm;
		}

		public void setTransferHandler(BufferTransferHandler handler) {
			this.handler = handler;
		}

		public Format getFormat() {
			return format;
		}

		public ContentDescriptor getContentDescriptor() {
			return new ContentDescriptor(ContentDescriptor.RAW);
		}

		public long getContentLength() {
			return LENGTH_UNKNOWN;
		}

		public boolean endOfStream() {
			return false;
		}

		public Object[] getControls() {
			return new Object[0];
		}

		public Object getControl(String type) {
			return null;
		}
	}
}
