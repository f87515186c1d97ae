/*
 * Captures video and/or audio from local capture devices with JMF and sends each as an RTP stream
 * to the address and ports named in an SDP session description. sendMedia turns each media
 * description into a SessionInformation holding the peer address, the port and the JMF format of
 * its first payload type. initialize then picks capture devices, opens a DataSource for each
 * stream, and builds a Processor and an RTP DataSink for it. play, stop, close, isPlaying and
 * getControlPanelComponent act on the processors and sinks kept in fields, so they have effect
 * only after sendMedia has set those up. The chosen capture devices are static and so are shared
 * by every instance.
 */
package jp.ac.tordedor.ec.media;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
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
import javax.swing.JButton;
import javax.swing.JFrame;

import net.sourceforge.jsdp.Connection;
import net.sourceforge.jsdp.Media;
import net.sourceforge.jsdp.MediaDescription;
import net.sourceforge.jsdp.SessionDescription;

public class MediaTransmitter {

	/**
	 * JMF Payload Type of Video
	 */
	protected int[] receivableJmfVideoFormats = { 34, 26, 31 };

	/**
	 * JMF Payload Type of Audio
	 */
	protected int[] receivableJmfAudioFormats = { 4, 3, 0, 5, 6,
			8, 15};

	/**
	 * Available Formats
	 * 送信可能なメディアについて格納される。
	 */
	List<Integer> availableVideoFormats;
	/**
	 * Both lists hold the payload types from the arrays above in ascending order, because the
	 * constructor sorts those arrays in place before copying them; sendMedia(String) offers them
	 * in that order.
	 */
	List<Integer> availableAudioFormats;

	/**
	 * プロセッサ
	 */
	private Processor audio_processor, video_processor;

	/**
	 * データシンク
	 */
	private DataSink audio_ds, video_ds;

	/**
	 * When true, setUpCaptureDevice prints every device it enumerates, and each matched audio
	 * format, to standard error.
	 */
	private static boolean debugDeviceList = true;

	// media capture devices
	public static String defaultVideoDeviceName = "vfw:Microsoft WDM Image Capture (Win32):0";
	/**
	 * Device names here and above are matched as substrings of a capture device's name; an empty
	 * name accepts the first device that offers a format of the right kind.
	 */
	public static String defaultAudioDeviceName = "DirectSoundCapture";

	// capture format
	public static String defaultVideoFormatString = "size=352x288, encoding=yuv, maxdatalength=152064";
	/**
	 * Format strings here and above are matched as substrings of the DeviceInfo.formatToString
	 * text for the chosen device's formats.
	 */
	public static String defaultAudioFormatString = "linear, 8000.0 hz, 8-bit, mono, unsigned";

	/**
	 * Static, so once a device is chosen it stays chosen for every later call and instance,
	 * because setUpCaptureDevice only fills these while they are null.
	 */
	private static CaptureDeviceInfo captureVideoDevice = null;
	private static CaptureDeviceInfo captureAudioDevice = null;
	/**
	 * Optional: when no format of the device matches the default string, these stay null and the
	 * device keeps its own format.
	 */
	private VideoFormat captureVideoFormat = null;
	private AudioFormat captureAudioFormat = null;

	/**
	 * Read only by sendMedia(String); when false, the request SDP is built without an audio media
	 * description.
	 */
	private boolean enable_audio = true;

	/**
	 * Ports written into the SDP that sendMedia(String) builds, which then become the RTP
	 * destination ports for that session.
	 */
	private int audio_port = 22222;
	private int video_port = 44444;


	/**
	 * Waiting Audio/Video Process.
	 */
	private WaitingListener listener = new WaitingListener();

	/**
	 * One entry per transmitted stream, filled by sendMedia(SessionDescription) and trimmed to the
	 * descriptions whose payload type was recognised.
	 */
	SessionInformation[] info;

	/**
	 * Arrays.sort works in place, so the field arrays end up ascending too: video becomes 26, 31,
	 * 34 and audio becomes 0, 3, 4, 5, 6, 8, 15.
	 */
	public MediaTransmitter() {
		availableVideoFormats = new ArrayList<Integer>();
		availableAudioFormats = new ArrayList<Integer>();

		Arrays.sort(receivableJmfVideoFormats);
		for (int format : receivableJmfVideoFormats) {
			availableVideoFormats.add(format);
		}
		Arrays.sort(receivableJmfAudioFormats);
		for (int format : receivableJmfAudioFormats) {
			availableAudioFormats.add(format);
		}
	}

	/**
	 * 音声送信を有効化する
	 * @param audio 音声送信をおこなうか
	 */
	public void enableAudio(boolean audio) {
		this.enable_audio = audio;
	}

	/**
	 * 試験用メソッド。
	 * 基本的にgetRequestSessionDescriptionとgetResponseSessionDescriptionを使う。
	 * @param host 送信先のホストのIPアドレス
	 * @throws MediaException
	 * @throws IOException
	 */
	public void sendMedia(String host) throws MediaException, IOException {
		// The target host goes into the generated SDP as its connection address, which
		// sendMedia(SessionDescription) then reads back as the RTP destination.
		InetAddress addr = InetAddress.getByName(host);
		List<Integer> audio = null;
		// A null audio list makes SDPGenerator leave out the audio media description entirely.
		if(enable_audio) {
			audio = availableAudioFormats;
		}
		SessionDescription sdp = SDPGenerator.getRequestSessionDescription(0, "media_sender", "-", addr, audio, audio_port, this.availableVideoFormats, video_port);

		sendMedia(sdp);
	}

	/**
	 * 指定したSDPに従って送信を開始する。
	 * @param sdp
	 * @throws MediaException
	 * @throws IOException
	 */
	public void sendMedia(SessionDescription sdp) throws MediaException, IOException {
		// Connection
		Connection connection = sdp.getConnection();
		// Only the session-level connection is used, so all streams go to this one address.
		InetAddress addr = InetAddress.getByName(connection.getAddress());

		MediaDescription[] mds = sdp.getMediaDescriptions();
		info  = new SessionInformation[mds.length];

		int i = 0;
		for (MediaDescription md : mds) {
			Media media = md.getMedia();
			String[] formats = media.getMediaFormats();
			// Only the first listed payload type of each media description is used;
			// Integer.parseInt throws NumberFormatException if it is not a decimal number.
			int payload = Integer.parseInt(formats[0]);
			int port = media.getPort();

			info[i] = new SessionInformation(addr.getHostAddress(), port );

			Format format = SDPGenerator.findCorrespondingFormat(payload);
			// An unknown payload type skips the entry without advancing i, so the next description
			// overwrites info[i]; for example, with descriptions for types 99 and 34, info ends up
			// with one entry, for 34.
			if(format == null) {
				continue;
			}
			info[i].format = format;
			i++;
		}

		// Trims the array to the i recognised entries, so initialize never sees a null or
		// format-less slot.
		info = Arrays.copyOf(info, i);
		// play is called straight after setup, so sending starts as soon as this method returns
		// normally.
		initialize(info);

		play();
	}
	
	
	/**
	 * AudioとVideoの送信前準備。(SDP作成後の送信前に呼ばれる)
	 * @param info
	 * @throws MediaException
	 * @throws IOException
	 */
	private void initialize(SessionInformation[] info) throws MediaException, IOException {
		// get available capture device
		setUpCaptureDevice();

		// setUpDataSource must run before setUpProcessor, because the processor is created from
		// the info.ds that it stores.
		for(int i=0; i<info.length; i++) {
			setUpDataSource(info[i]);
			setUpProcessor(info[i]);
		}

	}


	/**
	 * プロセッサを作成し、RTP送信用のデータシンクを準備する。
	 * @param info
	 * @throws IOException 
	 * @throws MediaException 
	 */
	private void setUpProcessor(SessionInformation info) throws IOException, MediaException {
		String media = info.getMediaType();

		Processor p = null;
		// set capture format
		if(!DeviceInfo.setFormat(info.ds, info.capture_format)) {
			if(info.capture_format != null) {
				throw new MediaException("Invalid format : " + info.capture_format.toString());
			}
		}
		p = Manager.createProcessor(info.ds);

		// Any media type other than video is treated as audio, and the processor field is set even
		// if no track accepts the format below.
		if(media.equals("video")){
			this.video_processor = p;
		}
		else {
			this.audio_processor = p;
		}

		p.addControllerListener(listener);
		p.configure();
		// configure and realize are asynchronous in JMF, so the code blocks on the listener until
		// the processor reports the needed state before going on.
		synchronized (listener) {
			listener.waitForEvent( Processor.Configured );
		}

		p.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW));

		TrackControl[] track = p.getTrackControls();
		boolean encodingOk = false;

		// Only the first track that accepts info.format stays enabled; every other track is
		// disabled, including later ones once one has succeeded, so each processor sends at most
		// one stream.
		for (int i = 0; i < track.length; i++) {
			if (!encodingOk && track[i] instanceof FormatControl) {
				FormatControl control = track[i];
				if ( control.setFormat(info.format) == null) {
					track[i].setEnabled(false);
				} else {
					encodingOk = true;
				}
			} else {
				track[i].setEnabled(false);
			}
		}

		// If no track accepted the format, the processor is left unrealized and no sink is
		// created, so play skips this media.
		if (encodingOk) {
			p.realize();
			synchronized (listener) {
				listener.waitForEvent( Processor.Realized );
			}

			DataSource ds = null;
			ds = p.getDataOutput();

			try {
				MediaLocator ml = new MediaLocator("rtp://" + info.addr + ":" + info.port + "/" + media + "/" + info.ttl);
				DataSink sink = Manager.createDataSink(ds, ml);

				if(media.equals("video")) {
					video_ds  = sink;
				}
				else {
					audio_ds  = sink;				
				}

			} catch (Exception e) {
				// Any failure while building the sink is rethrown as a MediaException that carries
				// only the original message.
				throw new MediaException(e.getMessage());
			}		
		}

	}

	private void setUpDataSource(SessionInformation info) throws NoDataSourceException, IOException {
		// The media kind is derived from the format class, so info.format must already be set by
		// sendMedia.
		String media = (info.format instanceof VideoFormat) ? "video" : "audio";

		if(media.equals("video") && captureVideoDevice != null) {
			DataSource ds = Manager.createDataSource(captureVideoDevice.getLocator());
			info.ds = ds;
			info.device = captureVideoDevice;
			if(captureVideoFormat != null) {
				info.capture_format = captureVideoFormat;
			}
		}
		else if(media.equals("audio") && captureAudioDevice != null ) {
			DataSource ds = Manager.createDataSource(captureAudioDevice.getLocator());
			info.ds = ds;
			info.device = captureAudioDevice;
			if(captureAudioFormat != null) {
				info.capture_format = captureAudioFormat;
			}
		}
		else	{
			// Reached when no capture device of the needed kind was found; initialize stops at the
			// first such stream.
			throw new NullPointerException("Processor is null");
		}

	}

	/**
	 * 利用可能なキャプチャデバイスとキャプチャフォーマットを探す。
	 * @throws MediaException 
	 */
	@SuppressWarnings("unchecked")
	private void setUpCaptureDevice() throws MediaException {

		// get a list of devices compatible with any of the cap formats
		Vector deviceListVector  = CaptureDeviceManager.getDeviceList(null);

		// Passing null to getDeviceList asks for every registered device; finding none at all is
		// an error before any device is chosen.
		if (deviceListVector == null || deviceListVector.size() == 0) {
			throw new MediaException( "There is no available capture device." );
		}
		else {

			// enumerate available devices

			for (int i = 0; i < deviceListVector.size(); i++) {
				CaptureDeviceInfo deviceInfo = (CaptureDeviceInfo) deviceListVector.elementAt(i);
				String deviceInfoText = deviceInfo.getName();

				if (debugDeviceList)
					System.err.println("device " + i + ": " + deviceInfoText);

				// get device formats
				Format[] deviceFormat = deviceInfo.getFormats();

				// check each capture format and compare to each format supported by the device
				// note that we use only the first matching format as the actual capture format
				for (int j = 0; j < deviceFormat.length ; j++) {
					Format format = deviceFormat[j];


					// A device is picked at its first format of the right kind, so the format
					// check just below can match that same format in the same pass.
					if (captureVideoDevice == null && format instanceof VideoFormat &&
							(deviceInfo.getName().indexOf(defaultVideoDeviceName) >= 0 || defaultVideoDeviceName.equals(""))) {
						captureVideoDevice = deviceInfo;
						System.err.println(">>> capture video device = " + deviceInfo.getName());
					}
					// Formats are looked for only on the device already chosen, and the first
					// matching one is kept.
					if (captureVideoDevice == deviceInfo &&
							captureVideoFormat == null &&
							DeviceInfo.formatToString(format).indexOf(defaultVideoFormatString) >= 0) {

						captureVideoFormat =  (VideoFormat) format;
						System.err.println(">>> capture video format = " + DeviceInfo.formatToString(deviceFormat[j]));
					}
					if (captureAudioDevice == null && format instanceof AudioFormat &&
							(deviceInfo.getName().indexOf(defaultAudioDeviceName) >= 0 || defaultAudioDeviceName.equals(""))) {
						captureAudioDevice = deviceInfo;
						System.err.println(">>> capture audio device = " + deviceInfo.getName());
					}
					if (captureAudioDevice == deviceInfo &&
							captureAudioFormat == null &&
							DeviceInfo.formatToString(format).indexOf(defaultAudioFormatString) >= 0) {

						captureAudioFormat = (AudioFormat) format;
						System.err.println(">>> capture audio format = " + DeviceInfo.formatToString(deviceFormat[j]));

						if (debugDeviceList)
							System.err.println(
									" - format: " 
									+ DeviceInfo.formatToString(format));
					}
				}
			}
		}
	}


	/**
	 * 映像もしくは音声のControl Panel Componentを返します。
	 * 例えば音量設定などができるようなコンポーネントを返します。
	 * @return
	 */
	public Component getControlPanelComponent() {
		// Video is preferred; the audio processor's panel is returned only when no video processor
		// was created.
		if(this.video_processor != null) {
			return this.video_processor.getControlPanelComponent();
		}
		else if(this.audio_processor != null) {
			return this.audio_processor.getControlPanelComponent();
		}

		return null;
	}

	/**
	 * 映像もしくは音声の送信状態を返します。
	 * @return 映像のプロセッサがあれば映像の、なければ音声の送信状態がStartedであればtrueを返します。
	 */
	public boolean isPlaying() {
		// Reflects only one processor: while a video processor exists, the audio state is never
		// checked.
		if(this.video_processor != null) {
			return (this.video_processor.getState() == Processor.Started );
		}
		else if(this.audio_processor != null) {
			return (this.audio_processor.getState() == Processor.Started );
		}

		return false;
	}

	public void setNewSessionDescription(SessionDescription sdp) {

	}

	public void play() throws IOException {
		// Each sink is opened and started before its processor, and a media whose sink was never
		// created is skipped.
		if(video_ds != null) {
			video_ds.open();
			video_ds.start();
			video_processor.start();
			System.out.println("Start Video Transmitting...");
		}
		if(audio_ds != null) {
			audio_ds.open();
			audio_ds.start();
			audio_processor.start();
			System.out.println("Start Audio Transmitting...");
		}
	}

	/**
	 * Processors stop before their sinks, the reverse of the order in play.
	 */
	public void stop() throws IOException {
		if(video_ds != null) {
			video_processor.stop();
			video_ds.stop();
		}
		if(audio_ds != null) {
			audio_processor.stop();
			audio_ds.stop();
		}
	}

	/**
	 * Fields are not cleared, so isPlaying and play still see the closed objects afterwards.
	 */
	public void close() {
		if(video_processor != null) {
			video_processor.close();
		}
		if(video_ds != null) {
			video_ds.close();
		}
		if(audio_processor != null) {
			audio_processor.close();
		}
		if(audio_ds != null) {
			audio_ds.close();
		}
	}


	/**
	 * The port setters only affect SDPs built by later sendMedia(String) calls; a session already
	 * started keeps its ports.
	 */
	public void setAudioPort(int port) {
		this.audio_port = port;
	}
	public void setVideoPort(int port) {
		this.video_port = port;
	}

	/**
	 * Delegates to SDPGenerator to answer a received request with the payload types this machine
	 * can decode.
	 */
	public SessionDescription getResponseSessionDescription(SessionDescription sdp) {
		SessionDescription ret = 
				SDPGenerator.getResponseSessionDescription( sdp );
		return ret;

	}

	/**
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String[] args) throws Exception {
		// Audio is disabled, and sendMedia already starts transmission, so the port setters that
		// follow change nothing for this session; the frame's buttons then drive play, stop and
		// close and print isPlaying.
		final MediaTransmitter mt = new MediaTransmitter();
		mt.enableAudio(false);
		mt.sendMedia(args.length > 0 ? args[0] : "192.168.0.12");
		mt.setVideoPort(44444);

		mt.setAudioPort(22222);

		JFrame jf = new JFrame("Test");
		jf.setLayout( new FlowLayout() );
		JButton play = new JButton("play");
		play.addActionListener(new ActionListener() {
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
		jf.add( jb );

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
		jf.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );

	}

}
