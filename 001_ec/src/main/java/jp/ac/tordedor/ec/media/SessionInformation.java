package jp.ac.tordedor.ec.media;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.format.VideoFormat;
import javax.media.protocol.DataSource;

/**
 * One RTP session: the remote address and port, the TTL, the RTP format and,
 * on the sending side, the capture source that feeds it.
 */
class SessionInformation {

	/** remote (or local receiving) address */
	String addr;

	/** RTP port; RTCP uses port + 1 */
	int port;

	/** time to live of the RTP packets */
	int ttl = 1;

	/** RTP format of the session */
	Format format;

	/** format asked of the capture device */
	Format capture_format;

	/** capture source */
	DataSource ds;

	/** capture device */
	CaptureDeviceInfo device;

	SessionInformation(String addr, int port) {
		this.addr = addr;
		this.port = port;
	}

	/**
	 * @return "video" for a video format, else "audio"
	 */
	String getMediaType() {
		return (format instanceof VideoFormat) ? "video" : "audio";
	}
}
