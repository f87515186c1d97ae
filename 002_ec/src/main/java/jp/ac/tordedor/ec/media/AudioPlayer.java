/*
 * Negotiates RTP audio sessions with SDP and drives the audio receiver and transmitter. Request
 * offers list the payload numbers in availableAudioFormats. Answers and sends use the intersection
 * of an offer's audio payloads with the encodings of the installed JMF codec plugins, computed by
 * getReceivableFormats, lowest payload first. The advertised port lives in the static srcPort and
 * is shared by all instances. The receiver and transmitter are created lazily by the receive and
 * send methods, so the stop, status and controller methods need one of those to have run first.
 */
package jp.ac.tordedor.ec.media;

import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.media.Format;
import javax.media.MediaException;
import javax.media.PlugInManager;
import javax.media.format.AudioFormat;

import net.sourceforge.jsdp.Attribute;
import net.sourceforge.jsdp.Connection;
import net.sourceforge.jsdp.Media;
import net.sourceforge.jsdp.MediaDescription;
import net.sourceforge.jsdp.Origin;
import net.sourceforge.jsdp.SdpException;
import net.sourceforge.jsdp.SdpMessageParser;
import net.sourceforge.jsdp.SessionDescription;
import net.sourceforge.jsdp.SessionName;
import net.sourceforge.jsdp.Time;
import net.sourceforge.jsdp.TimeDescription;
import net.sourceforge.jsdp.Version;

public class AudioPlayer implements MediaPlayer {

	/**
	 * 受信用のローカルホストアドレス
	 */
	private InetAddress localhost;

	/**
	 * SDPにてアドバタイズする送信元ポート番号。
	 */
	protected static int srcPort = 20023;

	/**
	 * リクエストSDPに追加するフォーマット数を制限するカウンタ
	 */
	protected int limit = 3;

	/**
	 * rtpストリーム受信ユニット
	 */
	private AudioReceiver receiver;

	/**
	 * rtpストリーム送信ユニット
	 */
	private AudioTransmitter transmiter;

	/**
	 * 受信可能なAudioFormatのリスト
	 */
	protected List<Integer> availableAudioFormats = new ArrayList<Integer>();

	/**
	 * 受信可能なJMFのAudioFormatリスト
	 * <ul>
	 * <li>0:PCMU 8000Hz</li>
	 * <li>3:GSM 8000Hz</li>
	 * <li>4:G.723 8000Hz</li>
	 * <li>5:DVI4 8000Hz</li>
	 * <li>6:DVI4 16000Hz</li>
	 * <li>8:PCMA 8000Hz</li>
	 * <li>15:G.728 8000Hz</li>
	 * </ul>
	 */
	protected int[] receivableJmfAudioFormats = new int[] { 0, 3, 4, 5, 6, 8, 15, };

	/**
	 * オーディオプレイヤーを構築します。
	 * @throws IOException
	 * 
	 * @note 現在の実装ではlocalhostのみ。
	 */
	public AudioPlayer() throws IOException {
		// Uses "localhost" together with the current value of the static srcPort.
		this("localhost");
	}

	/**
	 * @throws IOException
	 */
	public AudioPlayer(String host) throws IOException {
		this(host, srcPort);
	}

	/**
	 * @param host
	 * @param port
	 * @throws IOException
	 */
	public AudioPlayer(String host, int port) throws IOException {
		// init runs before the port is stored. Because srcPort is static, the new value also
		// applies to every other instance and to later default-constructed players.
		init(host);
		srcPort = port;
	}

	/**
	 * 初期化メソッド
	 * @param host
	 * @throws IOException
	 */
	private void init(String host) throws IOException {
		/*
		 * ローカルホストのアドレスを取得する
		 */
		localhost = InetAddress.getByName(host);

		/* 優先度順に受信可能なフォーマットを追加 */
		Arrays.sort(receivableJmfAudioFormats);
		// Sorted ascending, so request offers list the lowest payload numbers first. Formats added
		// later with addAvailableFormat go after these.
		for (int format : receivableJmfAudioFormats)
			availableAudioFormats.add(format);
	}

	/*
	 * (非 Javadoc)
	 * @see jp.ac.tordedor.ec.media.MediaPlayer#getVisualComponent()
	 */
	public java.awt.Component getVisualComponent() {
		// Audio has no visual component, so null is returned.
		return null;
	}

	/**
	 * Builds the session part of an SDP (version, origin, session name, an empty time, connection)
	 * with the local host address. It returns null, after printing to stderr, when the SDP library
	 * throws SdpException.
	 */
	private SessionDescription generateBasicSessionDescription(int version, String userName, String sessionName) {
		SessionDescription sdp = null;

		try {
			//generate version
			Version v = new Version(version);

			//generate session version
			Date date = new Date();
			// The current time in milliseconds becomes the origin session ID, and the session
			// version is then set equal to that ID.
			long sessionVersion = date.getTime();

			Origin o = new Origin(userName, sessionVersion, localhost.getHostAddress());
			o.setSessionVersion(o.getSessionID());
			//generate sessionName
			SessionName s = new SessionName(sessionName);

			//generate timing
			TimeDescription t = new TimeDescription(new Time());

			//generate connection
			Connection c = new Connection(localhost.getHostAddress());

			//get sdp
			sdp = new SessionDescription(v, o, s, t);
			sdp.setConnection(c);
			sdp.setSessionName(s);
		} catch (SdpException e) {
			System.err.println("An SDP exception occurred while generating local sdp description \n" + e.getMessage());
		}
		return sdp;
	}

	public
	SessionDescription getRequestSessionDescription(String user_name, String session_name) throws MediaException {
		// Builds the text with version 0 and parses it back into a SessionDescription.
		String sdp_str = getRequestSessionDescription(0, user_name, session_name);
		return getSessionDescription(sdp_str);
	}

	public String getRequestSessionDescription(int version, String userName, String sessionName) {
		/* 基本SDPを生成 */
		SessionDescription sdp = generateBasicSessionDescription(version, userName, sessionName);

		//generate media description
		MediaDescription[] md = null;
		String sdp_str = null;
		// An empty format list yields "", with no session part at all.
		if (!availableAudioFormats.isEmpty()) {
			md = new MediaDescription[1];
			String name = "rtpmap";
			Iterator<Integer> iter = availableAudioFormats.iterator();
			// The first payload becomes the media line's first format and gets its own rtpmap
			// attribute before the loop adds the rest.
			int payload = iter.next();
			Media media = new Media("audio", srcPort, "RTP/AVP", new StringBuilder().append(payload).toString());
			String value = new StringBuilder().append(payload).append(" ").append(getAttributeValue(payload)).toString();
			Attribute attr = new Attribute(name, value);
			md[0] = new MediaDescription(media);
			md[0].addAttribute(attr);
			while (iter.hasNext()) {
				//formatsにpayload番号のみを1つずつ追加して
				payload = iter.next();
				media.addMediaFormat(new StringBuilder().append(payload).toString());
				//attributeにもpayload番号と属性を追加する ex:96 mpeg4-gen/1000
				value = new StringBuilder().append(payload).append(" ").append(getAttributeValue(payload)).toString();
				attr = new Attribute(name, value);
				md[0].addAttribute(attr);

				// limit starts at 3, drops to 2 after the second format and to 1 after the third,
				// which breaks the loop. So at most three payloads are offered; with the default
				// list they are 0, 3 and 4.
				limit--;
				if (limit == 1) break;
			}
			// Resetting limit lets the next call start again from three.
			limit = 3;
			// The session part and the encoded media description are built separately and joined
			// here as text.
			sdp_str = sdp.toString();
			/* メディア部の文字列を追加する */
			if (md != null) {
				for (MediaDescription mediaDescriptor : md)
					sdp_str += mediaDescriptor.encode();
				return sdp_str;
			}
			return sdp_str;
		} else {
			return "";
		}
	}

	/**
	 * Returns the audio payloads from the offer whose JMF encoding matches an input format of some
	 * installed codec plugin, sorted ascending.
	 */
	public int[] getReceivableFormats(String sdp_str) {
		int[] supports = getSupportedFormats(sdp_str);
		Vector codecs = PlugInManager.getPlugInList(null, null, PlugInManager.CODEC);
		Set<Integer> vec = new HashSet<Integer>();

		// The 8-bit size only completes the AudioFormat; isSameEncoding compares the encoding, so
		// size and rate do not decide a match.
		final int size = 8;
		for (Iterator iter = codecs.iterator(); iter.hasNext();) {
			String plugin = (String) iter.next();
			Format[] formats = PlugInManager.getSupportedInputFormats(plugin, PlugInManager.CODEC);

			/* 存在するフォーマットを分析 */
			for (Format format : formats) {
				/* オーディオだったら */
				if (format instanceof AudioFormat) {
					AudioFormat f = (AudioFormat) format;
					/* 対応したformatの数だけあるから*/
					for (int i = 0; i < supports.length; i++) {
						AudioJmfFormats jmfFormat = findCorrespondingJmfFormat(supports[i]);
						if (jmfFormat != null) {
							Format target = new AudioFormat(jmfFormat.encoding, jmfFormat.sampleRate, size, jmfFormat.channel);
							AudioFormat audio = (AudioFormat) target;
							// For example, if the offer lists 0 and 8 and a plugin accepts
							// ULAW/rtp, then 0 is added; 8 is added only if some plugin accepts
							// alaw.
							if (audio.isSameEncoding(f)) {
								vec.add(supports[i]);
							}
						}
					}
				}
			}
		}

		/* 受信可能なフォーマットのリストを作成する */
		int[] fmts = new int[vec.size()];
		int fmt = 0;
		int i = 0;
		for (Iterator<Integer> iter = vec.iterator(); iter.hasNext();) {
			fmt = iter.next();
			fmts[i] = fmt;
			i++;
		}
		// The set removes payloads matched by more than one plugin. Sorting then makes the lowest
		// matching payload the preferred one in answers and in sendMediaStream.
		Arrays.sort(fmts);
		return fmts;
	}

	/**
	 * Reads only the first audio media line. With no audio line the result is an empty array. A
	 * non-numeric format string makes Integer.parseInt throw NumberFormatException.
	 */
	private int[] getSupportedFormats(String sdp_str) {
		int[] supportedFormats = null;
		String[] temp = {};
		MediaDescription[] mediaDescriptions = getSessionDescription(sdp_str).getMediaDescriptions();

		for (MediaDescription mediaDescription : mediaDescriptions) {
			Media media = mediaDescription.getMedia();
			if (media.getMediaType().equals("audio")) {
				temp = media.getMediaFormats();
				break;
			}
		}
		supportedFormats = new int[temp.length];
		int i = 0;
		for (String str : temp)
			supportedFormats[i++] = Integer.parseInt(str);
		return supportedFormats;
	}

	/**
	 * The answer uses version 0 and copies the session name and origin user from the offer.
	 */
	public SessionDescription getResponseSessionDescription(SessionDescription sdp) {
		int version = 0;
		String name = sdp.getSessionName().toString();
		String userName = sdp.getOrigin().getUser();

		String sdp_str = getResponseSessionDescription(sdp.toString(), version, userName, name);
		return getSessionDescription(sdp_str);
	}

	protected SessionDescription getSessionDescription(String sdp_str) {
		SessionDescription sdp = SdpMessageParser.getSessionDescription(sdp_str);
		return sdp;
	}

	/**
	 * Reads the whole file one character at a time using the platform default charset.
	 */
	public static String getSessionDescriptionString(String sdp_file) throws FileNotFoundException, IOException {
		FileReader fr = new FileReader(sdp_file);
		BufferedReader br = new BufferedReader(fr);
		StringBuilder builder = new StringBuilder();
		int i = 0;
		while ((i = br.read()) != -1) {
			char c = (char) i;
			builder.append(c);
		}
		return builder.toString();
	}

	/**
	 * payload番号に対応するrtpmap属性値を返す。
	 * @param payload
	 * @return 属性値。未対応の場合はnull
	 */
	private String getAttributeValue(int payload) {
		// Also covers 16, 17 and 18, which are absent from the default request list, so answers
		// can still name them when an offer lists them.
		switch (payload) {
		case (0): {
			return new String("PCMU/8000");
		}
		case (3): {
			return new String("gsm/8000");
		}
		case 4: {
			return new String("g723/8000");
		}
		case 5: {
			return new String("dvi4/8000");
		}
		case (6): {
			return new String("dvi4/16000");
		}
		case 8: {
			return new String("PCMA/8000");
		}
		case (15): {
			return new String("g728/8000");
		}
		case (16): {
			return new String("dvi4/11025");
		}
		case (17): {
			return new String("dvi4/22050");
		}
		case 18: {
			return new String("g729/8000");
		}
		}
		return null;
	}

	/**
	 * payload番号に対応するJMFのエンコーディングとサンプリングレートを返す。
	 * @param sdpFormat
	 * @return 対応するフォーマット。未対応の場合はnull
	 */
	private AudioJmfFormats findCorrespondingJmfFormat(int sdpFormat) {
		// Payloads not listed here return null and are therefore skipped by getReceivableFormats.
		switch (sdpFormat) {
		case 0:
			return new AudioJmfFormats("ULAW/rtp", 8000.0);
		case 3:
			return new AudioJmfFormats("gsm/rtp", 8000.0);
		case 4:
			return new AudioJmfFormats("g723/rtp", 8000.0);
		case 5:
			return new AudioJmfFormats("dvi/rtp", 8000.0);
		case 6:
			return new AudioJmfFormats("dvi/rtp", 16000.0);
		case 8:
			return new AudioJmfFormats("alaw", 8000.0);
		case 15:
			return new AudioJmfFormats("g728/rtp", 8000.0);
		case 16:
			return new AudioJmfFormats("dvi/rtp", 11025.0);
		case 17:
			return new AudioJmfFormats("dvi/rtp", 22050.0);
		case 18:
			return new AudioJmfFormats("g729/rtp", 8000.0);
		}
		return null;
	}

	/**
	 * payload番号に対応するJMFのAudioFormatを返す。
	 * @param sdpFormat
	 * @return 対応するAudioFormat。未対応の場合はnull
	 */
	AudioFormat findCorrespondingAudioFormat(int sdpFormat) {
		// Same payload mapping as findCorrespondingJmfFormat, but as ready-made 8-bit mono
		// AudioFormat objects.
		switch (sdpFormat) {
		case 0:
			return new AudioFormat("ULAW/rtp", 8000.0, 8, 1);
		case 3:
			return new AudioFormat("gsm/rtp", 8000.0, 8, 1);
		case 4:
			return new AudioFormat("g723/rtp", 8000.0, 8, 1);
		case 5:
			return new AudioFormat("dvi/rtp", 8000.0, 8, 1);
		case 6:
			return new AudioFormat("dvi/rtp", 16000.0, 8, 1);
		case 8:
			return new AudioFormat("alaw", 8000.0, 8, 1);
		case 15:
			return new AudioFormat("g728/rtp", 8000.0, 8, 1);
		case 16:
			return new AudioFormat("dvi/rtp", 11025.0, 8, 1);
		case 17:
			return new AudioFormat("dvi/rtp", 22050.0, 8, 1);
		case 18:
			return new AudioFormat("g729/rtp", 8000.0, 8, 1);
		}
		return null;
	}

	/**
	 * 対応するJMFオーディオのエンコーディング、サンプリングレート、チャンネル数を持つデータ構造
	 *
	 */
	class AudioJmfFormats {
		String encoding;
		double sampleRate;
		int channel = 1;

		/**
		 * パケット毎にオーディオ毎のencoding及びSampleRateを持つ構造体を生成する。
		 * @param encoding
		 * @param sampleRate
		 */
		private AudioJmfFormats(String encoding, double sampleRate) {
			this.encoding = encoding;
			this.sampleRate = sampleRate;
		}

		/**
		 * パケット毎にオーディオ毎のencoding及びSampleRateを持つ構造体を生成する。チャンネル数は常に1となる。
		 * @param encoding
		 * @param sampleRate
		 * @param channel
		 */
		private AudioJmfFormats(String encoding, double sampleRate, int channel) {
			this.encoding = encoding;
			this.sampleRate = sampleRate;
			this.channel = 1;
		}
	}

	/**
	 * 受信可能なAudioPayloadを追加する
	 * @param payload
	 */
	public void addAvailableFormat(int payload) {
		// Appends after the sorted defaults. With all seven defaults present, an added payload
		// falls past the three-format cap of getRequestSessionDescription.
		availableAudioFormats.add(payload);
	}

	/**
	 * Builds an answer SDP text from an offer: the lowest receivable payload comes first, followed
	 * by every other receivable payload that has an rtpmap name.
	 */
	public String getResponseSessionDescription(String sdp_string, int version, String userName, String sessionName) {
		/* 優先するpayload */
		int[] supports = getReceivableFormats(sdp_string);
		// With no receivable payload, the answer is the bare session part with no media line.
		if (supports.length == 0) return generateBasicSessionDescription(version, userName, sessionName).toString();
		int payload = supports[0];

		String name = "rtpmap";
		MediaDescription[] md = new MediaDescription[1];

		SessionDescription sdp = generateBasicSessionDescription(version, userName, sessionName);

		/* 値の設定 */
		Media media = new Media("audio", srcPort, "RTP/AVP", new StringBuilder().append(payload).toString());

		String value = new StringBuilder().append(payload).append(" ").append(getAttributeValue(payload)).toString();
		Attribute attr = new Attribute(name, value);
		md[0] = new MediaDescription(media);
		md[0].addAttribute(attr);

		/* その他の受け取れる値を値を設定する */
		for (int i = 1; i < supports.length; i++) {
			payload = supports[i];
			String attr_str = getAttributeValue(payload);
			if (attr_str != null) {
				//formatsにpayload番号のみを1つずつ追加して
				media.addMediaFormat(new StringBuilder().append(payload).toString());
				//attributeにもpayload番号と属性を追加する ex:96 mpeg4-gen/1000
				value = new StringBuilder().append(payload).append(" ").append(attr_str).toString();
				attr = new Attribute(name, value);
				md[0].addAttribute(attr);
			}
		}

		/* 文字列に追加 */
		StringBuilder builder = new StringBuilder();
		builder.append(sdp.toString());
		builder.append(md[0].encode());
		return builder.toString();
	}

	/**
	 * 送信可能か?
	 * @param sdp_string
	 */
	public boolean isAvailable(String sdp_string) {
		// True only when at least one offered audio payload matches an installed codec.
		int[] formats = getReceivableFormats(sdp_string);
		if (formats == null || formats.length == 0) return false;
		return true;
	}

	/**
	 * メディアストリームを受信します。
	 * @param sdp_string
	 * @throws MediaException
	 */
	public void receiveMediaStream(String sdp_string) throws MediaException {
		/* 受信 */
		if (receiver == null)
			receiver = new AudioReceiver();

		// The receiver is created on the first call and reused afterwards. If any format is
		// receivable, the whole parsed SDP is handed to it; otherwise MediaException is thrown.
		SessionDescription sdp = SdpMessageParser.getSessionDescription(sdp_string);

		/* 受信可能なメディア形式のチェック */
		int[] formats = getReceivableFormats(sdp_string);

		/* 受信可能な形式が存在するかチェックする */
		if (formats.length > 0)
			receiver.receiveMedia(sdp);
		else
			throw new MediaException("Invalid MediaFormats: " + sdp.getMediaDescriptions().toString());
	}

	/*
	 * (非 Javadoc)
	 * @see jp.ac.tordedor.ec.media.MediaPlayer#sendMediaStream(java.lang.String, int)
	 */
	public void sendMediaStream(String path, int port) throws MediaException {
		/* 送信 */
		if (transmiter == null)
			transmiter = new AudioTransmitter(path, port);
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.media.MediaPlayer#sendMediaStream(java.lang.String)
	 */
	public void sendMediaStream(String sdp_string) throws MediaException, IOException {
		/* 対応形式の検査 */
		int[] formats = getReceivableFormats(sdp_string);
		// An offer with no receivable format is rejected before any transmitter is built.
		if (formats.length == 0)
			throw new MediaException("Invalid MediaFormats: " + sdp_string);

		// Uses the lowest receivable payload; it always has a mapping, because
		// getReceivableFormats keeps only mapped payloads.
		AudioJmfFormats f = findCorrespondingJmfFormat(formats[0]);

		AudioFormat format = new AudioFormat(f.encoding, f.sampleRate, AudioTransmitter.rtp_bit, f.channel);

		/* 送信先を決定 */
		SessionDescription sdp = SdpMessageParser.getSessionDescription(sdp_string);
		Connection c = sdp.getConnection();
		// The destination host comes from the session-level connection line.
		String url = c.getAddress();
		int port = 0;
		MediaDescription[] mls = sdp.getMediaDescriptions();
		// There is no break, so the port of the last audio media line wins; with no audio line,
		// the port stays 0.
		for (MediaDescription md : mls) {
			Media media = md.getMedia();
			if (media.getMediaType().equals("audio")) {
				port = media.getPort();
			}
		}

		/* 送信可能な形式のみであることにより、特定の送信可能フォーマットを設定しても問題ない */
		if (transmiter == null)
			transmiter = new AudioTransmitter(url, port, format);

		// The transmitter is built only on the first call, so later calls replay with the first
		// call's destination and format.
		transmiter.play();
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.media.MediaPlayer#sendMediaStream(java.lang.String, int, java.lang.String)
	 */
	public void sendMediaStream(String path, int port, String media) throws MediaException {
		/* 送信 */
		if (transmiter == null)
			transmiter = new AudioTransmitter(media, path, port);
	}

	/**
	 * メディアの受信を停止します。
	 */
	public void stopReceivingMediaStream() {
		// Requires an earlier receiveMediaStream; before that, receiver is null.
		receiver.stop();
	}

	/**
	 * Requires an earlier sendMediaStream; before that, transmiter is null.
	 */
	public void stopSendingMediaStream() {
		/* 停止 */
		transmiter.close();
	}

	public boolean isPlaying() {
		// Like the controller getters below, this needs the matching receive or send method to
		// have created its unit first.
		return receiver.isPlaying();
	}

	public Component getTransmitterController() {
		return transmiter.getControlPanelComponent();
	}

	public Component getReceiverController() {
		return receiver.getControlPanelComponent();
	}

	public boolean isSending() {
		return transmiter.isPlaying();
	}

	/**
	 * デバグ用メソッド<br />
	 * @param args
	 */
	public static void main(String[] args) {
		// Debug entry point: reads an offer, prints the answer, starts receiving and shows the
		// receiver's control panel in a window.
		MediaPlayer receiver = null;
		String sdp_string;
		try {
			receiver = new AudioPlayer();
			sdp_string = new String();
		} catch (IOException e1) {
			return;
		}
		try {
			// Reads "03.sdp" from the working directory. If reading fails, the trace is printed
			// and sdp_string stays empty, so the steps below then fail inside their own try block.
			FileReader fr = new FileReader("03.sdp");
			BufferedReader br = new BufferedReader(fr);
			StringBuilder builder = new StringBuilder();
			int i = 0;
			while ((i = br.read()) != -1) {
				char c = (char) i;
				builder.append(c);
			}
			sdp_string = builder.toString();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			System.out.println(receiver.getResponseSessionDescription(SdpMessageParser.getSessionDescription(sdp_string)));
			receiver.receiveMediaStream(sdp_string);
			String wName = "test";
			Frame frame = new Frame(wName);
			frame.add(receiver.getReceiverController());
			frame.pack();
			frame.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
