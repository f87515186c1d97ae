package jp.ac.tordedor.ec.media;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.DataSink;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaException;
import javax.media.MediaLocator;
import javax.media.NoDataSourceException;
import javax.media.Processor;
import javax.media.control.FormatControl;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;
import javax.swing.JButton;
import javax.swing.JFrame;

/*
 * RTP でメディアを送信するクラスです．
 */
public class MediaTransmitter {
	/*
	 * 受信可能なフォーマット（RTP ペイロード番号）の配列です．サブクラスから設定を変更可能.
	 */
	protected int[] receivableJmfVideoFormats = { 
		34, 26, 31
	};

	/**
	 * RTP payload numbers offered for audio. The constructor sorts them, so request SDPs list them
	 * in ascending order, and SDPGenerator keeps only the first few.
	 */
	protected int[] receivableJmfAudioFormats = { 
		4, 3, 0, 5, 6, 8, 15
	};
	/**
	 * Sorted copies of the two arrays, built once in the constructor; these lists, not the arrays,
	 * are what request SDPs offer.
	 */
	List<Integer> availableVideoFormats = new ArrayList<Integer>();
	List<Integer> availableAudioFormats = new ArrayList<Integer>();

	/*
	 *  メディア配信に必要なインスタンス変数たち．
	 */
	private Processor audio_processor = null;
	/**
	 * Set by setUpProcessor even when no track accepts the format. For that reason play, stop and
	 * close check the matching DataSink, not the processor, before using it.
	 */
	private Processor video_processor = null;

	/**
	 * Non-null only when setUpProcessor built an RTP sink for that media; this is the guard that
	 * play, stop and close rely on.
	 */
	private DataSink audio_ds = null;
	private DataSink video_ds = null;

	/**
	 * When true, setUpCaptureDevice prints every device name and each matched audio format to
	 * standard error.
	 */
	private static boolean debugDeviceList = true;

	/* 送信するデバイスやメディアを指定するためのデータ */
	public static String defaultVideoDeviceName = "vfw:Microsoft WDM Image Capture (Win32):0";
	public static String defaultAudioDeviceName = "DirectSoundCapture";

	/**
	 * Matched as substrings of DeviceInfo.formatToString output, not by equality; the device names
	 * above are likewise matched as substrings of device names.
	 */
	public static String defaultVideoFormatString = "size=352x288, encoding=yuv, maxdatalength=152064";
	public static String defaultAudioFormatString = "linear, 8000.0 hz, 8-bit, mono, unsigned";

	/**
	 * Static, so the first matching device found stays selected for every later instance and every
	 * later call to setUpCaptureDevice.
	 */
	private static CaptureDeviceInfo captureVideoDevice = null;
	private static CaptureDeviceInfo captureAudioDevice = null;

	/**
	 * These stay null when no format of the chosen device contains the default string;
	 * setUpProcessor then goes on without forcing a capture format.
	 */
	private VideoFormat captureVideoFormat = null;
	private AudioFormat captureAudioFormat = null;

	private boolean enable_audio = true;

	/**
	 * Ports written into request SDPs; they reach the stream only through the media lines of the
	 * SDP passed to sendMedia.
	 */
	private int audio_port = 22222;
	private int video_port = 44444;

	/**
	 * A single listener serves both processors, so the configure and realize waits must stay
	 * sequential, as they are in initialize.
	 */
	private WaitingListener listener = new WaitingListener();
	/**
	 * Holds one entry per usable media line of the last SDP given to sendMedia, trimmed to the
	 * number of entries actually filled.
	 */
	SessionInformation[] info;

	public MediaTransmitter() {
		// Sorting before copying makes the lists ascending; for example, audio {4,3,0,5,6,8,15}
		// becomes 0,3,4,5,6,8,15.
		Arrays.sort(this.receivableJmfVideoFormats);
		for (int format : this.receivableJmfVideoFormats) {
			this.availableVideoFormats.add(format);
		}

		Arrays.sort(this.receivableJmfAudioFormats);
		for (int format : this.receivableJmfAudioFormats) {
			this.availableAudioFormats.add(format);
		}
	}

	public void enableAudio(boolean enable) {
		this.enable_audio = enable;
	}

	/**
	 * Builds a request SDP whose c= line is host and then streams to it. With audio disabled the
	 * audio list is null, so the SDP has no audio media line.
	 */
	public void sendMedia(String host) throws MediaException, IOException, SdpException {
		List<Integer> audio = null;
		if (enable_audio) {
			audio = this.availableAudioFormats;
		}
		SessionDescription sdp = 
			SDPGenerator.getRequestSessionDescription(0, "media_sender", "-", 
					host, 
					audio, this.audio_port, 
					this.availableVideoFormats, this.video_port);
		this.sendMedia(sdp);
	}

	/**
	 * セッションディスクリプションに従ってメディアを送信する．
	 * @param sdp
	 * @throws javax.media.MediaException
	 * @throws java.io.IOException
	 * @throws javax.sdp.SdpException
	 */
	public void sendMedia(SessionDescription sdp) throws MediaException, IOException, SdpException {
		// The session-level c= address is the destination for every media line; per-media
		// connection lines are not read.
		Connection c = sdp.getConnection();
		InetAddress addr = InetAddress.getByName(c.getAddress());

		// The array is sized for every media line and shrunk afterwards, because some lines are
		// skipped.
		Vector<MediaDescription> mds = sdp.getMediaDescriptions(true);
		this.info = new SessionInformation[mds.size()];

		int i = 0;
		for (MediaDescription md : mds) {
			Media media = md.getMedia();

			// サポートされているフォーマットの情報を取得
			Vector<String> formats = media.getMediaFormats(true);
			int payload;
			try {
				// Only the first payload number of each media line is used; for example, a line
				// offering 26 31 34 makes this end send payload 26.
				payload = Integer.parseInt(formats.get(0));
			} catch (NumberFormatException e) {
				continue; // ペイロード番号でない
			}

			// ポート番号を取得
			int port = media.getMediaPort();

			// The entry is created before the format lookup. When the lookup fails, i is not
			// advanced, so the next media line overwrites this slot.
			this.info[i] = new SessionInformation(addr.getHostAddress(), port);

			// ペイロード番号から，適切なformatを抽出する．
			Format format = SDPGenerator.findCorrespondingFormat(payload);

			if (format == null)
				continue;
			this.info[i].format = format;
			i++;
		}

		// Drops the unused trailing slots; for example, two media lines where one has an unknown
		// payload leave an array of length 1.
		this.info = Arrays.copyOf(this.info, i);
		// initialize must finish before play, because play acts only on the sinks that initialize
		// created.
		initialize(this.info);
		play();
	}

	/**
	 * すべての初期化処理を実行するメソッド.
	 * 
	 * @param info
	 * @throws MediaException
	 * @throws IOException
	 */
	private void initialize(SessionInformation[] info) throws MediaException, IOException {
		// デバイス（カメラ・マイク）の設定の読み込み
		this.setUpCaptureDevice();

		// Caputure Device のフォーマットを指定する．
		for (int i = 0; i < info.length; i++) {
			// setUpCaptureDevice has already run, because this step reads the selected devices and
			// formats. The data source must come before the processor, which is built on info.ds
			// and applies info.capture_format to it.
			this.setUpDataSource(info[i]);
			this.setUpProcessor(info[i]);
		}
	}

	private void setUpProcessor(SessionInformation info) throws IOException, MediaException {
		String media = info.getMediaType();
		Processor p = null;
		// A failed setFormat is fatal only when a specific capture format was chosen. In that case
		// the data source is disconnected before the throw, so the device is released.
		if (!DeviceInfo.setFormat(info.ds, info.capture_format)) {
			if (info.capture_format != null) {
				info.ds.disconnect();
				throw new MediaException("Invalid format : " + info.capture_format.toString());
			}
		}
		p = Manager.createProcessor(info.ds);

		// The processor is stored before any track check, so it stays in its field even if no
		// track later accepts the format.
		if (media.equals("video")) {
			this.video_processor = p;
		} else {
			this.audio_processor = p;
		}
		// configure is asynchronous. The wait for Configured is needed because
		// setContentDescriptor and getTrackControls are only valid from that state onward.
		p.addControllerListener(this.listener);

		// configure the processor.
		p.configure();
		synchronized (this.listener) {
			// Configured になるまで wait したい．
			this.listener.waitForEvent(Processor.Configured);
		}

		// raw として，Processor の ContentDescriptor を設定する．
		p.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW));

		TrackControl track[] = p.getTrackControls();

		boolean encodingOk = false;

		// エンコーディングが可能かどうか，一応チェックする
		for (int i = 0; i < track.length; i++) {
			// TrackControl extends FormatControl, so this test turns on encodingOk. The first
			// track whose setFormat accepts info.format stays enabled and every other track is
			// disabled; setFormat returns null when it cannot produce the format.
			if (!encodingOk && track[i] instanceof FormatControl) {
				FormatControl control = track[i];
				if (control.setFormat(info.format) == null) {
					track[i].setEnabled(false);
				} else {
					encodingOk = true;
				}
			} else {
				// エンコード可能でないので,不要なトラックを無効にする．
				track[i].setEnabled(false);
			}
		}

		// When no track accepted the format, no sink is built, so play, stop and close skip this
		// media.
		if (encodingOk) {
			// realize is asynchronous too, and getDataOutput needs the Realized state.
			p.realize();
			synchronized (this.listener) {
				this.listener.waitForEvent(Processor.Realized);
			}

			// Get the output data source of the processor
			DataSource ds = null;

			ds = p.getDataOutput();

			try {
				MediaLocator ml = new MediaLocator("rtp://" + info.addr + ":" + info.port + "/" + media + "/"
						+ info.ttl);

				// create a rtp datasink to stream to the network
				DataSink d = Manager.createDataSink(ds, ml);
				if (media.equals("video")) {
					this.video_ds = d;
				} else {
					this.audio_ds = d;
				}
			} catch (Exception e) {
				// Any failure while creating the locator or the sink is rethrown as a
				// MediaException that carries only the original message.
				throw new MediaException(e.getMessage());
			}
		} else {
			p.close(); // 送信できないので，キャプチャデバイスを解放する
		}
	}

	private void setUpDataSource(SessionInformation info) throws NoDataSourceException, IOException {
		// Here the media kind is decided by the format class, whereas setUpProcessor asks
		// info.getMediaType.
		String media = (info.format instanceof VideoFormat) ? "video" : "audio";

		if (media.equals("video") && this.captureVideoDevice != null) {
			DataSource ds = Manager.createDataSource(this.captureVideoDevice.getLocator());
			info.ds = ds;
			info.device = this.captureVideoDevice;
			// capture_format is left unchanged when no format matched the default format string.
			if (this.captureVideoFormat != null)
				info.capture_format = this.captureVideoFormat;
		} else if (media.equals("audio") && this.captureAudioDevice != null) {
			DataSource ds = Manager.createDataSource(this.captureAudioDevice.getLocator());
			info.ds = ds;
			info.device = this.captureAudioDevice;
			if (this.captureAudioFormat != null)
				info.capture_format = this.captureAudioFormat;
		} else {
			// Reached when no capture device was selected for this media kind.
			throw new NullPointerException("Processor is null");
		}
	}

	/**
	 * キャプチャデバイスを設定するためのメソッドです．
	 * @throws javax.media.MediaException キャプチャデバイスが存在しない場合
	 */
	private void setUpCaptureDevice() throws MediaException {
		// Passing null lists every registered capture device, whatever its formats.
		Vector<CaptureDeviceInfo> deviceListVector = CaptureDeviceManager.getDeviceList(null);
		CaptureDeviceInfo deviceInfo = null;

		if (deviceListVector == null || deviceListVector.size() == 0) {
			throw new MediaException("There is no available capture device.");
		}

		Format[] deviceFormat = null;
		// Selection is first match across devices and formats. Once a device field is set it is
		// never replaced, and format matching only considers formats of the chosen device.
		for (int i = 0; i < deviceListVector.size(); i++) {
			deviceInfo = deviceListVector.elementAt(i);
			String deviceInfoText = deviceInfo.getName();
			if (MediaTransmitter.debugDeviceList) {
				System.err.println("device " + i + ": " + deviceInfoText);
			}
			deviceFormat = deviceInfo.getFormats();
			for (int j = 0; j < deviceFormat.length; j++) {
				Format format = deviceFormat[j];

				// デバイスを設定
				if (this.captureVideoDevice == null && format instanceof VideoFormat
						&& (deviceInfo.getName().indexOf(defaultVideoDeviceName) >= 0 || defaultVideoDeviceName.equals(""))) {
					this.captureVideoDevice = deviceInfo;
					System.err.println(">>> capture video device = " + deviceInfo.getName());
				}
				// This check runs in the same pass, so the very format that caused the device to
				// be chosen can also become its capture format.
				if (this.captureVideoDevice == deviceInfo && this.captureVideoFormat == null
						&& DeviceInfo.formatToString(format).indexOf(defaultVideoFormatString) >= 0) {
					this.captureVideoFormat = (VideoFormat) format;
					System.err.println(">>> capture video format = "
							+ DeviceInfo.formatToString(deviceFormat[j]));
				}
				if (this.captureAudioDevice == null && format instanceof AudioFormat
						&& (deviceInfo.getName().indexOf(defaultAudioDeviceName) >= 0 || defaultAudioDeviceName.equals(""))) {
					this.captureAudioDevice = deviceInfo;
					System.err.println(">>> capture audio device = " + deviceInfo.getName());
				}
				if (this.captureAudioDevice == deviceInfo
						&& this.captureAudioFormat == null
						&& DeviceInfo.formatToString(format)
								.indexOf(defaultAudioFormatString) >= 0) {
					this.captureAudioFormat = (AudioFormat) format;
					System.err.println(">>> capture audio format = "
							+ DeviceInfo.formatToString(deviceFormat[j]));
					if (MediaTransmitter.debugDeviceList) {
						System.err.println(" - format: "
								+ DeviceInfo.formatToString(format));
					}
				}
			}
		}
	}

	/**
	 * Video takes precedence. The audio processor's panel is returned only when there is no video
	 * processor, and null when neither exists.
	 */
	public Component getControlPanelComponent() {
		if (this.video_processor != null) {
			return this.video_processor.getControlPanelComponent();
		} else if (this.audio_processor != null) {
			return this.audio_processor.getControlPanelComponent();
		}
		return null;
	}

	/**
	 * Reports on one processor only, the video one if it exists; in that case the audio stream's
	 * state is not consulted.
	 */
	public boolean isPlaying() {
		if (this.video_processor != null) {
			return this.video_processor.getState() == Processor.Started;
		} else if (this.audio_processor != null) {
			return this.audio_processor.getState() == Processor.Started;
		}
		return false;
	}

	/**
	 * 現在は何もしない．
	 * @param sdp
	 */
	public void setNewSessionDescription(SessionDescription sdp) {
	}

	public void play() throws IOException {
		// Each sink is opened and started before its processor starts. Media without a sink are
		// skipped.
		if (this.video_ds != null) {
			this.video_ds.open();
			this.video_ds.start();
			this.video_processor.start();
			System.out.println("Start Video Transmitting...");
		}

		if (this.audio_ds != null) {
			this.audio_ds.open();
			this.audio_ds.start();
			this.audio_processor.start();
			System.out.println("Start Audio Transmitting...");
		}
	}

	/**
	 * Processors stop before their sinks. Nothing is closed here, and the fields stay set.
	 */
	public void stop() throws IOException {
		if (this.video_ds != null) {
			this.video_processor.stop();
			this.video_ds.stop();
		}
		if (this.audio_ds != null) {
			this.audio_processor.stop();
			this.audio_ds.stop();
		}
	}

	/**
	 * The fields are not cleared, so isPlaying still reads the state of the closed processor.
	 */
	public void close() {
		if (this.video_ds != null) {
			this.video_processor.close();
			this.video_ds.close();
		}
		if (this.audio_ds != null) {
			this.audio_processor.close();
			this.audio_ds.close();
		}
	}

	/**
	 * 送信時のオーディオポートを変更する．
	 * SDPをクライアントに送信する前に，本メソッドを呼び出す必要がある．
	 */
	public void setAudioPort(int port) {
		this.audio_port = port;
	}

	/**
	 * 送信時のビデオポートを変更する．
	 * SDPをクライアントに送信する前に，本メソッドを呼び出す必要がある．
	 */
	public void setVideoPort(int port) {
		this.video_port = port;
	}

	/**
	 * リクエストに対する応答用の SDP を返す．request が null の場合はリクエスト用の SDP を返す．
	 * @param request
	 */
	public SessionDescription getResponseSessionDescription(SessionDescription request) throws UnknownHostException, SdpException {
		SessionDescription ret = null;
		if (request != null) {
			ret = SDPGenerator.getResponseSessionDescription(request);
		} else {
			ret = getRequestSessionDescription();
		}
		return ret;
	}

	/**
	 * ビデオのサポートフォーマットを記述したリクエスト用の SDP を取得する．
	 */
	public SessionDescription getRequestSessionDescription() throws UnknownHostException, SdpException {
		// The audio list is always null here, so the request offers video only, whatever
		// enableAudio set. The c= address is this machine's local address.
		InetAddress addr = InetAddress.getLocalHost();
		List<Integer> audio = null;
		SessionDescription sdp = SDPGenerator.getRequestSessionDescription(0, "media_sender", "-", addr.getHostAddress(), 
				audio, this.audio_port, 
				this.availableVideoFormats, this.video_port);

		return sdp;
	}

	public static void main(String[] args) throws Exception {
		final MediaTransmitter mt = new MediaTransmitter();
		mt.enableAudio(false);
		// sendMedia already calls play, so streaming starts before the window appears. The ports
		// are set afterwards and affect only SDPs built later.
		mt.sendMedia("localhost");
		mt.setVideoPort(44444);
		mt.setAudioPort(22222);
		
		JFrame jf = new JFrame("Test");
		jf.setLayout(new FlowLayout());
		
		JButton play = new JButton("play");
		play.addActionListener(new ActionListener() {

			// Prints whether the video processor, or the audio one if there is no video, reached
			// Started.
			public void actionPerformed(ActionEvent e) {
				try {
					mt.play();
					System.out.println(mt.isPlaying());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
		});
		jf.add(play);
		
		JButton jb = new JButton("stop");
		jb.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					mt.stop();
					System.out.println(mt.isPlaying());
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			
		});
		jf.add(jb);

		JButton close = new JButton("close");
		close.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				mt.close();
				System.out.println(mt.isPlaying());
			}
			
		});
		jf.add(close);
		jf.pack();
		jf.setVisible(true);
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}
}
