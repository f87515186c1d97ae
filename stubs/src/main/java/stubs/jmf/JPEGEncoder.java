/*
 * Stand-in for the JPEG encoder of JMF's native performance packs, which the
 * pure-Java JMF jar lacks: a JMF codec that encodes YUV 4:2:0 frames (as the
 * stand-in camera gives them) to JPEG with javax.imageio, so that a Processor can
 * send video as JPEG/RTP. stubs.jmf.Register registers it with PlugInManager.
 */
package stubs.jmf;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;

/**
 * Encodes planar YUV 4:2:0 to JPEG.
 */
public class JPEGEncoder implements Codec {

	static final Format[] INPUT = { new YUVFormat(YUVFormat.YUV_420) };

	static final Format[] OUTPUT = { new VideoFormat(VideoFormat.JPEG) };

	private YUVFormat input;

	private Format output;

	public String getName() {
		return "JPEG Encoder (EC stand-in)";
	}

	public Format[] getSupportedInputFormats() {
		return INPUT;
	}

	public Format[] getSupportedOutputFormats(Format in) {
		if (in == null) {
			return OUTPUT;
		}
		if (!in.matches(INPUT[0])) {
			return new Format[0];
		}
		VideoFormat video = (VideoFormat) in;
		return new Format[] { new VideoFormat(VideoFormat.JPEG, video.getSize(), Format.NOT_SPECIFIED,
				Format.byteArray, video.getFrameRate()) };
	}

	/**
	 * Accepts any format unchecked and returns it as set; a format that is not a YUVFormat makes
	 * the cast throw here, unlike JMF's Codec contract, which returns null for an input format the
	 * codec does not support.
	 */
	public Format setInputFormat(Format format) {
		input = (YUVFormat) format;
		return format;
	}

	public Format setOutputFormat(Format format) {
		output = format;
		return format;
	}

	public int process(Buffer in, Buffer out) {
		Dimension size = input.getSize();
		byte[] yuv = (byte[]) in.getData();
		int base = in.getOffset(), sy = input.getStrideY(), suv = input.getStrideUV();
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				int l = (yuv[base + input.getOffsetY() + y * sy + x] & 0xff) - 16;
				int c = y / 2 * suv + x / 2;
				int u = (yuv[base + input.getOffsetU() + c] & 0xff) - 128;
				int v = (yuv[base + input.getOffsetV() + c] & 0xff) - 128;
				image.setRGB(x, y, clip(1.164 * l + 1.596 * v) << 16
						| clip(1.164 * l - 0.392 * u - 0.813 * v) << 8 | clip(1.164 * l + 2.017 * u));
			}
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpeg", jpeg);
		} catch (IOException e) {
			return BUFFER_PROCESSED_FAILED;
		}
		out.setData(jpeg.toByteArray());
		out.setOffset(0);
		out.setLength(jpeg.size());
		out.setFormat(output);
		out.setTimeStamp(in.getTimeStamp());
		out.setSequenceNumber(in.getSequenceNumber());
		out.setFlags(in.getFlags() | Buffer.FLAG_KEY_FRAME);
		return BUFFER_PROCESSED_OK;
	}

	private static int clip(double value) {
		return Math.max(0, Math.min(255, (int) value));
	}

	public void open() {
	}

	public void close() {
	}

	public void reset() {
	}

	public Object[] getControls() {
		return new Object[0];
	}

	public Object getControl(String type) {
		return null;
	}
}
