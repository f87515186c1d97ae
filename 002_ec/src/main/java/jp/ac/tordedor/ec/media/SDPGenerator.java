/*
 * Builds and answers SDP offers for RTP audio and video, using the jsdp library and JMF formats.
 * getRequestSessionDescription makes the offer from ordered payload-type lists.
 * getResponseSessionDescription answers a received offer by keeping only the payload types whose
 * JMF encoding some installed codec plugin accepts as input. Both start from
 * generateBasicSessionDescription, add media lines whose rtpmap values come from
 * getAttributeValue, and then re-parse the joined text to get a SessionDescription that includes
 * them. findCorrespondingFormat maps the same payload numbers to JMF formats and is also used by
 * MediaTransmitter to choose the transmit encoding.
 */
package jp.ac.tordedor.ec.media;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.media.Format;
import javax.media.PlugInManager;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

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

/**
 * メディア交渉のメッセージであるSDPを生成するクラスです。<br>
 * 最初に要求を送る送信者側向けに、ある端末のオーディオ設定(ポートや対応するオーディオ形式)
 * 、ビデオ設定(ポートや対応するビデオ形式)を渡すと、それを含むSDPとして解釈されるSessionDescriptionを<br>
 * getRequestSessionDescription(...)メソッドで作成することが出来ます。また、<br>
 * 送信される要求を受け取った受信者側は、getResponseSessionDescription(...)メソッドを使用して
 * 返答メッセージを作成できます。<br>
 */
class SDPGenerator {

	/**
	 * Caps each offered media line at three payload types: every type after the first decrements
	 * it, and the loop stops when it reaches 1. It is reset to 3 afterwards, so it is static state
	 * shared between calls.
	 */
	protected static int limit = 3;
	/**
	 * 要求メッセージに使用されるSDPを作成して返します。<br>
	 * 、引数のavailableVideoFormatsは0番目からビデオの優先順にビデオのコーデックの<br>
	 *  "Payload Type"が格納されたList<Integer>でなければなりません。
     * (要求されるformatsに従った(にマッチする)フォーマットの送信が可能である、という意味)<br >
	 *
	 * @param version セッションのバージョン
	 * @param userName ユーザ名
	 * @param sessionName セッション名
	 * @param host 送信元(自分のIPアドレス)
	 * @param availableAudioFormats 対応可能なオーディオフォーマットのリスト
	 * @param audioPort 対応ポート
	 * @param availableVideoFormats 対応可能なビデオフォーマットのリスト
	 * @param videoPort 対応ポート
	 * @return 要求メッセージに使用するSessionDescriptionクラスのインスタンス
	 */
	public static SessionDescription getRequestSessionDescription(int version, String userName, String sessionName,
			InetAddress host, List<Integer> availableAudioFormats, int audioPort, List<Integer> availableVideoFormats, int videoPort  ) {

		SessionDescription sdp = generateBasicSessionDescription(version, userName, sessionName, host);
		MediaDescription[] md = null;

		int cnt = 0;

		// There are two slots only when both lists are given; audio takes slot 0, and video takes
		// slot cnt, which is 1 only if audio was added.
		if(availableAudioFormats != null && availableVideoFormats != null ) {
			md = new MediaDescription[2];
		}
		else {
			md = new MediaDescription[1];
		}

		if(availableAudioFormats != null) {
			String name = "rtpmap";

			Iterator<Integer> iter = availableAudioFormats.iterator();
			// Each list given must be non-empty, since iter.next() throws NoSuchElementException
			// on an empty one.
			int payload = iter.next();
			Media media = new Media("audio", audioPort, "RTP/AVP", payload+"");
			String value = payload + " " + getAttributeValue(payload);
			Attribute attr = new Attribute(name, value);
			md[0] = new MediaDescription(media);
			md[0].addAttribute(attr);

			// Example with audio 0, 3, 4, 5, 6, 8, 15: after 3 is added limit is 2, after 4 it is
			// 1 and the loop breaks, so the line offers 0 3 4 with three rtpmap attributes.
			while(iter.hasNext()) {
				payload = iter.next();

				media.addMediaFormat(payload+"");
				value = payload + " " + getAttributeValue(payload);
				attr = new Attribute(name, value);
				md[0].addAttribute(attr);

				limit--;
				if (limit == 1) {
					break;
				}
			}
			limit = 3;

			cnt++;
		}
		if(availableVideoFormats != null) {
			String name = "rtpmap";

			Iterator<Integer> iter = availableVideoFormats.iterator();
			int payload = iter.next();
			Media media = new Media("video", videoPort, "RTP/AVP", payload+"");
			String value = payload + " " + getAttributeValue(payload);
			Attribute attr = new Attribute(name, value);
			md[cnt] = new MediaDescription(media);
			md[cnt].addAttribute(attr);

			// With video 26, 31, 34, the break comes just as the list runs out, so all three are
			// offered.
			while(iter.hasNext()) {
				payload = iter.next();

				media.addMediaFormat(payload+"");
				value = payload + " " + getAttributeValue(payload);
				attr = new Attribute(name, value);
				md[cnt].addAttribute(attr);

				limit--;
				if (limit == 1) {
					break;
				}
			}
			limit = 3;

		}

		// SessionDescriptionにMediaDescription[]を無理やり付け足さなければいけないので、
		// 無理やり文字列をくっつけてSessionDescriptionを作り直す。
		String sdp_str = sdp.toString();
		if(md != null) {
			for(MediaDescription mediaDescriptor: md) {
				sdp_str +=  mediaDescriptor.encode();
			}		
		}

		sdp = SdpMessageParser.getSessionDescription(sdp_str);

		return sdp;		
	}

	/**
	 * 必要最低限のsdpを作成して返します。
	 * @param version
	 * @param userName
	 * @param sessionName
	 * @param host
	 * @return
	 */
	public static  SessionDescription generateBasicSessionDescription(int version, String userName, String sessionName, InetAddress host) {

		SessionDescription sdp = null;

		try {
			Version sdpVersion = new Version(version);
			Date date = new Date();
			// The current time in milliseconds is given as the session version, then replaced
			// below by the origin's session ID.
			long sessionVersion = (date).getTime();

			Origin origin = new Origin(userName, sessionVersion, host.getHostAddress());
			// セッションバージョンにセッションIDを入れる
			origin.setSessionVersion( origin.getSessionID() );

			SessionName sessionNameObj = new SessionName(sessionName);

			TimeDescription timeDesc = new TimeDescription(new Time());
			Connection connection = new Connection(host.getHostAddress());

			sdp = new SessionDescription(sdpVersion, origin, sessionNameObj,timeDesc);
			sdp.setConnection(connection);
			sdp.setSessionName(sessionNameObj);

		} catch (SdpException e) {
			// On SdpException the error is printed and null is returned, so callers receive null
			// rather than an exception.
			System.err.println("An SDP exception occurred while generating local sdp description \n" + e.getMessage());
		}

		return sdp;
	}

	/**
	 * 対応するメディアのrtpmapに記述する文字列を返します。<br>
	 * 
	 * @param payload jmfのpayloadformat
	 * @return 該当するPayloadのAttribute Value
	 */
	private static String getAttributeValue(int payload) {
		// Gives the rtpmap text, encoding/clock-rate, for the static payload types that
		// findCorrespondingFormat also knows; for example, 34 gives H263/90000, and any other
		// number gives null.
		switch (payload) {

		case 0:
			return "PCMU/8000";

		case 3:
			return "gsm/8000";

		case 4:
			return "g723/8000";

		case 5:
			return "dvi4/8000";

		case 6:
			return "dvi4/16000";

		case 8:
			return "PCMA/8000";

		case 15:
			return "g728/8000";

		case 16:
			return "dvi4/11025";

		case 17:
			return "dvi4/22050";

		case 18:
			return "g729/8000";

		case 26:
			return "JPEG/90000";

		case 31:
			return "H261/90000";

		case 32:
			return "MPV/90000";

		case 34:
			return "H263/90000";

		default:
			return null;
		}
	}


	/**
	 * payloadに対応するAudioFormat,VideoFormatを探して返す
	 * @param sdpFormat SDPで指定されるPayload番号
	 * @return AudioFormatもしくはVideoFormat、対応するFormatが見つからなければnull
	 */
	static Format findCorrespondingFormat(int sdpFormat) {

		String format = null;

		// Audio formats are all 8-bit mono at the listed sample rate; video formats carry only the
		// encoding, leaving size and frame rate unspecified.
		switch (sdpFormat) {
		// Audio Format

		case 0:
			return new AudioFormat(AudioFormat.ULAW_RTP, 8000,8,1);
		case 3:
			return new AudioFormat(AudioFormat.GSM_RTP, 8000,8,1);
		case 4:
			return new AudioFormat("g723/rtp", 8000,8,1);
		case 5:
			return new AudioFormat(AudioFormat.DVI_RTP, 8000,8,1);
		case 6:
			return new AudioFormat(AudioFormat.DVI_RTP, 16000,8,1);

		case 8:
			return new AudioFormat(AudioFormat.ALAW, 8000,8,1);
		case 15:
			return new AudioFormat("g728/rtp", 8000,8,1);
		case 16:
			return new AudioFormat("dvi/rtp", 11025,8,1);
		case 17:
			return new AudioFormat("dvi/rtp", 22050,8,1);
		case 18:
			return new AudioFormat(AudioFormat.G729_RTP, 8000,8,1);

			// Video Format
		case 26:
			format = VideoFormat.JPEG_RTP;
			break;
		case 31:
			format = VideoFormat.H261_RTP;
			break;
		case 32:
			format = VideoFormat.MPEG_RTP;
			break;
		case 34:
			format = VideoFormat.H263_RTP;
			break;
		default:
			return null;

		}

		return new VideoFormat(format);

	}


	/**
	 * 引数で要求されているformatsから、<br>
	 * 対応可能なPayloadのtypeを取り出して返します。<br>
	 * 例えばAudioを対応可能で、VideoはH263のみ対応している、などの判断に使われます。
	 *
	 *
	 * @param supports 要求されたPayloadTypeのリスト
	 * @return 要求されたメディアのうち対応可能なPayloadType(のlist)
	 */
	public static int[] getReceivableFormats(String[] supports) {
		// Collects every payload type in supports whose JMF format has the same encoding as an
		// input format of some installed codec plugin.
		Vector codecs = PlugInManager.getPlugInList(null, null, PlugInManager.CODEC);
		// A set, so a type matched by several plugins or formats is listed once.
		Set<Integer> vec = new HashSet<Integer>();
		Iterator iter = codecs.iterator();

		while (iter.hasNext()) {
			String plugin = (String) iter.next();
			Format formats[] = PlugInManager.getSupportedInputFormats(plugin,
					PlugInManager.CODEC);

			for(Format format : formats){
				if(format instanceof AudioFormat){
					AudioFormat f = (AudioFormat)format;
					for(int i=0; i<supports.length; i++) {
						// Integer.parseInt throws NumberFormatException on a non-numeric type;
						// unknown numbers map to null and are skipped.
						Format target = findCorrespondingFormat(Integer.parseInt(supports[i]));

						if(target != null && target.isSameEncoding(f)) {
							vec.add(Integer.parseInt(supports[i]));
						}
					}
				}

				else if(format instanceof VideoFormat) {

					VideoFormat f = (VideoFormat)format;
					for(int i=0; i<supports.length; i++) {
						Format target = findCorrespondingFormat(Integer.parseInt(supports[i]));
						if(target != null && target.isSameEncoding(f)) {
							vec.add(Integer.parseInt(supports[i]));
						}
					}

				}

			}
		}

		int[] fmts = new int[vec.size()];
		int fmt = 0;
		int i=0;
		for(Iterator<Integer> valueIter=vec.iterator(); valueIter.hasNext();) {
			fmt = valueIter.next();
			fmts[i] = fmt;
			i++;
		}
		// Sorted ascending, so the offer's order of preference is not kept: a request of 34 26
		// that matches both yields 26, 34, and the answer lists 26 first.
		Arrays.sort(fmts);
		return fmts;
	}

	/**
	 * sdpで定義された要求に従って、対応するMediaDescriptionsを返します。
	 * @param sdp 要求
	 * @return 対応可能なMediaDescriptions、対応可能なメディアがなければnull
	 */
	private static MediaDescription[] getSupportedMedia(SessionDescription sdp) {

		int[] audio = null, video = null;

		MediaDescription[] mediaDescriptions = sdp.getMediaDescriptions();
		int audio_port = 0, video_port = 0;
		// If the offer has several audio or several video lines, only the last of each kind is
		// used, together with its port.
		for(MediaDescription mediaDescription: mediaDescriptions) {
			Media media = mediaDescription.getMedia();

			if(media.getMediaType().equals("audio") ) {
				audio = SDPGenerator.getReceivableFormats(media.getMediaFormats());

				audio_port = media.getPort();
			}
			else if(media.getMediaType().equals("video") ) {
				video = SDPGenerator.getReceivableFormats(media.getMediaFormats());
				video_port = media.getPort();
			}
		}

		// メディアのうち対応可能なPayloadのないものは返答に含めない
		if(audio != null && audio.length == 0) {
			audio = null;
		}
		if(video != null && video.length == 0) {
			video = null;
		}
		if(audio == null && video == null) {
			return null;
		}

		MediaDescription[] ret = null;

		int cnt = 0;
		if(audio != null && video != null ) {
			ret = new MediaDescription[2];
			cnt = 2;
		}
		else {
			ret = new MediaDescription[1];
			cnt = 1;
		}


		// Index 0 is audio when audio remains and video otherwise; index 1 exists only when both
		// remain, and it is then video.
		for(int i=0; i<cnt; i++) {
			int port = 0;

			String mediaType = "audio";
			int[] target = audio;
			if(audio != null && i==0 ) {
				port = audio_port;
			}
			else if(video != null) {
				port = video_port;
				mediaType = "video";
				target = video;
			}

			int payload = target[0];
			String name = "rtpmap";
			Media media = new Media(mediaType, port, "RTP/AVP", payload+"");
			String value = payload + " " + getAttributeValue(payload);
			Attribute attr = new Attribute(name, value);
			MediaDescription md = new MediaDescription(media);
			md.addAttribute(attr);
			// Unlike the request, the answer lists every receivable type, with no three-type
			// limit.
			for(int j = 1; j<target.length;j++) {
				payload = target[j];
				media.addMediaFormat(payload+"");
				value = payload + " " + getAttributeValue(payload);
				attr = new Attribute(name, value);
				md.addAttribute(attr);

			}

			ret[i] = md;
		}

		return ret;
	}
	/**
	 * 受信したRequestMessageに従い、返答メッセージをSessionDescriptionとして作成して返します。
	 * @param sdp 受信したRequestMessage
	 * @return 返答メッセージ、アドレスが解決できなければnull
	 */
	public static SessionDescription getResponseSessionDescription(SessionDescription sdp) {

		InetAddress addr  = null;
		try {
			// The answer reuses the offer's connection address, user and session name; an address
			// that cannot be resolved prints the stack trace and returns null.
			addr = InetAddress.getByName(sdp.getConnection().getAddress());
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}

		String usr = sdp.getOrigin().getUser();
		String session = sdp.getSessionName().getValue();
		SessionDescription ret = generateBasicSessionDescription(0, usr, session, addr);
		MediaDescription[] md = getSupportedMedia(sdp);

		String sdp_str = ret.toString();
		// With no supported media, the answer carries no media lines at all.
		if(md != null) {
			for(MediaDescription mediaDescriptor: md) {
				sdp_str +=  mediaDescriptor.encode();
			}		
		}
		ret = SdpMessageParser.getSessionDescription(sdp_str);


		return ret;
	}
}
