/*
 * Builds and answers SDP session descriptions with the JAIN SDP factory, mapping static RTP
 * payload numbers both to rtpmap text and to JMF formats. A request SDP is
 * generateBasicSessionDescription plus one media line for each non-null format list. A response
 * copies the requester's user and session names, uses the local address and keeps only the
 * payloads whose encoding some installed JMF codec accepts as input. findCorrespondingFormat is
 * the single payload-to-Format table that MediaTransmitter and the receivability check both use,
 * and limit caps how many payloads a media line carries.
 */
package jp.ac.tordedor.ec.media;

import java.net.Inet6Address;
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
import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sdp.SessionName;
import javax.sdp.Time;
import javax.sdp.TimeDescription;
import javax.sdp.Version;

/**
 * SDP を生成するためのユーティリティクラスです．
 *
 */
class SDPGenerator {
	/**
	 * The highest list index used per media line, so each line carries at most limit + 1 = 4
	 * payloads.
	 */
	protected static int limit = 3;

    private static SdpFactory factory;
    static {
        // A single factory instance is shared by all the static methods.
        factory = SdpFactory.getInstance();
    }

	/**
	 * リクエスト用のセッションディスクリプションを取得する．<p>
	 * 音声が不要な場合は, availableAudioFormats を null にする．
	 * @param version
	 * @param userName
	 * @param sessionName
	 * @param host_str
	 * @param availableAudioFormats
	 * @param audioPort
	 * @param availableVideoFormats
	 * @param videoPort
	 */
	@SuppressWarnings("unchecked")	
	public static SessionDescription 
	getRequestSessionDescription(int version, String userName, String sessionName, String host_str, 
			List<Integer> availableAudioFormats, int audioPort, 			
			List<Integer> availableVideoFormats, int videoPort) 
		throws UnknownHostException, SdpException {
		// Audio is added before video, so the media lines appear in that order; a null list leaves
		// out its line.
		SessionDescription sdp = 
			SDPGenerator.generateBasicSessionDescription(version, userName, sessionName, host_str);
		
		Vector<MediaDescription> mds = new Vector<MediaDescription>();
		
		if (availableAudioFormats != null) {
			MediaDescription md = createMediaDescription(availableAudioFormats, "audio", audioPort); 
			mds.add(md);
		}
		
		if (availableVideoFormats != null) {
			MediaDescription md = createMediaDescription(availableVideoFormats, "video", videoPort);
			mds.add(md);
		}
		sdp.setMediaDescriptions(mds);
			
		return sdp;		
	}
	
	/**
	 * 指定されたフォーマットから MediaDescription を生成し，rtpmap 属性を設定する．
	 * @param list
	 * @param media
	 * @param port
	 * @throws IllegalArgumentException
	 * @throws SdpException
	 */
	@SuppressWarnings("unchecked")
	private static MediaDescription createMediaDescription( List<Integer> list, String media, int port ) throws IllegalArgumentException, SdpException {
		// The formats array size matches the number of entries the loop copies. With 7 audio
		// payloads it is min(6, 3) + 1 = 4, with 3 video payloads min(2, 3) + 1 = 3, and an empty
		// list gives max(0, 0) = 0.
		String name = "rtpmap";
		// 先頭から limit + 1 個までのフォーマットのみ使用する
		int[] formats = new int[Math.max(0, Math.min(list.size() - 1, limit) + 1)];
		
		Vector<Attribute> attrs = new Vector<Attribute>();
		// Each kept payload gets an rtpmap attribute made of the number plus a name and clock
		// rate, for example 34 H263/90000.
		for (int i = 0; i < list.size() && i <= limit; i++) {
    		int num = list.get(i);
			formats[i] = num;
			String value = num + " " + SDPGenerator.getAttributeValue(num);
    		attrs.add( factory.createAttribute(name, value) );
		}

		// The port count is 0 and the transport is RTP/AVP; the payload numbers follow in list
		// order.
		MediaDescription md = factory.createMediaDescription(
				media, port, 0, "RTP/AVP", formats);	
		md.setAttributes(attrs);
		
		return md;
	}
	
	/**
	 * SessionDescription クラスを生成して，基本設定・名前の設定
	 * まで行ったものをリターンする．
	 * 
	 * @param version
	 * @param userName
	 * @param sessionName
	 * @param host_str
	 * @throws SdpException 
	 * @throws UnknownHostException 
	 */
    @SuppressWarnings("unchecked")
    public static SessionDescription 
    generateBasicSessionDescription(int version, String userName, String sessionName, String host_str) 
    	throws UnknownHostException, SdpException {
		SessionDescription sdp = null;
		// The host is resolved once, and its numeric address is used in both o= and c=; a name
		// that cannot be resolved throws UnknownHostException.
		InetAddress host = InetAddress.getByName(host_str);

		sdp = factory.createSessionDescription();
		
		Version v = factory.createVersion(version);
		
        // Create the 'o=' field.
		String addrType = (host instanceof Inet6Address) ? "IP6" : "IP4";
        String networkType = "IN";

        Date date = new Date();
        // The current time in milliseconds serves as both session id and session version in the o=
        // line.
        long sessionVersion = date.getTime();

        Origin o = factory.createOrigin (userName, sessionVersion, sessionVersion, 
                networkType, addrType, host.getHostAddress().toString());  

        // Create the 's=' field.
        SessionName s = factory.createSessionName(sessionName);

        //  Create the 't=' field.
        Time time = factory.createTime();
        TimeDescription t = factory.createTimeDescription(time);
        
    	// The session carries a single time description built from the factory's default Time.
    	Vector<TimeDescription> vec = new Vector<TimeDescription>();
    	vec.add(t);
        
        // 「c=」の情報を追加．
        Connection c = factory.createConnection(host.getHostAddress().toString());
        
        sdp.setVersion(v);
        sdp.setOrigin(o);
        sdp.setTimeDescriptions(vec);
        sdp.setConnection(c);
        sdp.setSessionName(s);
        
        return sdp;
    }	

	/**
	 * 対応する属性値を文字列で返します．<br />
	 * 一般的な符号化方式でなければ，nullが返ります．
	 * @param payload ペイロード番号
	 * @return 対応する rtpmap の属性値．対応するものがない場合は null．
	 */
	private static String getAttributeValue(int payload) {
		// Names follow the static RTP payload table, and any other number yields null.
		switch (payload) {
	    	case 0: return "PCMU/8000";
	    	case 3: return "gsm/8000";
	    	case 4: return "g723/8000";
	    	case 5: return "dvi4/8000";
	    	case 6: return "dvi4/16000";
	    	case 8: return "PCMA/8000";
	    	case 15: return "g728/8000"; 
	    	case 16: return "dvi4/11025";
	    	case 17: return "dvi4/22050";
	    	case 18: return "g729/8000";
	    	case 26: return "JPEG/90000"; 
	    	case 31: return "H261/90000";
	    	case 32: return "MPV/90000";
	    	case 34: return "H263/90000";
	    	// 以下，未対策
	    	default : return null;
		}
	}

    /**
     * ペイロードの値から，対応する Format オブジェクトを返す．
     * 対応するフォーマットが見つからなかった場合は，null を返す．
     * @param sdpFormat
     */
    static Format findCorrespondingFormat(int sdpFormat) {
    	String format = null;

		// Audio payloads return at once with 8-bit mono parameters and the payload's clock rate;
		// for example, 6 gives DVI at 16000 Hz. Video payloads only choose an encoding name, which
		// is wrapped below in a VideoFormat with no size or rate.
		switch (sdpFormat) {
			case 0: return new AudioFormat(AudioFormat.ULAW_RTP, 8000, 8, 1);
			case 3: return new AudioFormat(AudioFormat.GSM_RTP, 8000, 8, 1);
			case 4: return new AudioFormat(AudioFormat.G723_RTP, 8000, 8, 1);
			case 5: return new AudioFormat(AudioFormat.DVI_RTP, 8000, 8, 1);
			case 6: return new AudioFormat(AudioFormat.DVI_RTP, 16000, 8, 1);
			case 8: return new AudioFormat(AudioFormat.ALAW, 8000, 8, 1);
			case 15: return new AudioFormat(AudioFormat.G728_RTP, 8000, 8, 1); 
			case 16: return new AudioFormat(AudioFormat.DVI_RTP, 11025, 8, 1);
			case 17: return new AudioFormat(AudioFormat.DVI_RTP, 22050, 8, 1);
			case 18: return new AudioFormat(AudioFormat.G729_RTP, 8000, 8, 1);
			case 26: format = VideoFormat.JPEG_RTP; break; 
			case 31: format = VideoFormat.H261_RTP; break;
			case 32: format = VideoFormat.MPEG_RTP; break;
			case 34: format = VideoFormat.H263_RTP; break;
		}

		
    	// format stays null for unlisted payloads, including the -1 used for non-numeric entries,
    	// so those yield null.
    	if ( format != null ) {
    		return new VideoFormat(format);
    	} else {
    		return null;
    	}
    }

    /**
	 * 指定されたペイロード番号のうち，受信可能なものを昇順で返す．
	 * @param supports
	 */
    public static Vector<Integer> getReceivableFormats(int[] supports) {
		// 自身がサポートしているコーデックの一覧を取得する．
		@SuppressWarnings("unchecked")
		Vector codecs = PlugInManager.getPlugInList(null, null, PlugInManager.CODEC);
		
		// A set removes duplicates when several codecs accept the same payload's encoding.
		Set<Integer> vec = new HashSet<Integer>();
		Iterator iter = codecs.iterator();
		while (iter.hasNext()) {
			String plugin = (String) iter.next();
			Format[] formats = PlugInManager.getSupportedInputFormats(plugin, PlugInManager.CODEC);
			for (Format format : formats) {
				if (format instanceof AudioFormat) {
					AudioFormat f = (AudioFormat)format;
					for (int i = 0; i < supports.length; i++) {
						Format target = SDPGenerator.findCorrespondingFormat(supports[i]);
						// Only encodings are compared. For example, payload 0 matches any codec
						// input with the ULAW RTP encoding, whatever its sample rate.
						if (target != null && target.isSameEncoding(f)) {
							vec.add(supports[i]);
						}
					}
				} else if (format instanceof VideoFormat) {
					VideoFormat f = (VideoFormat)format;
					for (int i = 0; i < supports.length; i++) {
						Format target = SDPGenerator.findCorrespondingFormat(supports[i]);
						if (target != null && target.isSameEncoding(f)) {
							vec.add(supports[i]);
						}
					}
				}
			}
		}
		
		// The values are copied to an array and sorted because HashSet iteration has no order; the
		// returned vector is ascending.
		int[] fmts = new int[vec.size()];
		int fmt = 0;
		int i = 0;
		Iterator<Integer> formatIterator = vec.iterator();
		while (formatIterator.hasNext()) {
			fmt = formatIterator.next();
			fmts[i] = fmt;
			i++;
		}
		Arrays.sort(fmts);
		
		Vector<Integer> ret = new Vector<Integer>();
		for (i = 0; i < fmts.length; i++) {
			ret.add(fmts[i]);
		}
		
		return ret;
	}

	/**
	 * セッションディスクリプションを受け取って，そのうちの受信可能なメディアの MediaDescription を返す．
	 * @param sdp
	 * @throws SdpException 
	 */
	@SuppressWarnings("unchecked")
	private static Vector<MediaDescription> getSupportedMedia(SessionDescription sdp) throws SdpException {
		Vector<Integer> audio = null;
		Vector<Integer> video = null;

		Vector<MediaDescription> mediaDescriptions = sdp.getMediaDescriptions(true);
		int audio_port = 0;
		int video_port = 0;
		for (MediaDescription mediaDescription : mediaDescriptions) {
			Media media = mediaDescription.getMedia();
			Vector formats = media.getMediaFormats(true);
			int[] int_formats = new int[formats.size()];
			for (int i = 0; i < int_formats.length; i++) {
				try {
					int_formats[i] = Integer.parseInt((String)formats.get(i));
				} catch (NumberFormatException e) {
					// -1 never maps to a Format, so a non-numeric entry is never counted as
					// receivable.
					int_formats[i] = -1; // ペイロード番号でない（受信不可）
				}
			}
			
			// If the request holds several lines of one media type, the last line's formats and
			// port take effect.
			if (media.getMediaType().equals("audio")) {
				// 要求された音声フォーマット
				audio = SDPGenerator.getReceivableFormats(int_formats);
				audio_port = media.getMediaPort();
			} else if (media.getMediaType().equals("video")) {
				// 要求された動画フォーマット
				video = SDPGenerator.getReceivableFormats(int_formats);
				video_port = media.getMediaPort();
			}
		}
		
		// A media type with no receivable payload is left out, so a response can have fewer media
		// lines than the request, or none at all.
		Vector<MediaDescription> ret = new Vector<MediaDescription>();
		
		if (audio != null && !audio.isEmpty()) {
			// The answer reuses the requester's port for each media type.
			ret.add(SDPGenerator.createMediaDescription(audio, "audio", audio_port));
		}
	
		if (video != null && !video.isEmpty()) {
			ret.add(SDPGenerator.createMediaDescription(video, "video", video_port));
		}
		
		return ret;
	}

	/**
	 * セッションディスクリプションに返答するためのセッションディスクリプションを返す．
	 * 
	 * @param sdp	音声・ビデオなどの情報を含むセッションディスクリプション
	 * @return		応答用のセッションディスクリプション
	 * @throws SdpException 
	 */
    public static SessionDescription getResponseSessionDescription(SessionDescription sdp) 
    	throws UnknownHostException, SdpException {
		// The response carries this machine's local address in o= and c= and version 0, while the
		// user and session names are copied from the request.
		String addr = InetAddress.getLocalHost().getHostAddress();
		// ユーザ名
		String usr = sdp.getOrigin().getUsername();
		// セッション名
		String session = sdp.getSessionName().getValue();
		
		SessionDescription ret = SDPGenerator.generateBasicSessionDescription(0, usr, session, addr);
		
		Vector<MediaDescription> md = SDPGenerator.getSupportedMedia(sdp);
		ret.setMediaDescriptions(md);
		
		return ret;
	}	

	/**
	 * Prints a basic SDP, the receivable media of an audio-and-video request, and a full response
	 * to an audio-only request.
	 */
	public static void main(String [] args) {
		try {
			System.out.println(SDPGenerator.generateBasicSessionDescription(0, "hoge", "-", "localhost"));

			List<Integer> audio = new Vector<Integer>();
			audio.add(0);
			audio.add(8);
			List<Integer> video = new Vector<Integer>();
			video.add(31);
			
			SessionDescription sdp = SDPGenerator.getRequestSessionDescription(0, "hoge", "-", "localhost", audio, 10, video, 20);

			System.out.println(SDPGenerator.getSupportedMedia(sdp));
			
			// 音声のみの場合．
			sdp = SDPGenerator.getRequestSessionDescription(0, "hoge", "-", "localhost", audio, 10, null, 20);
			System.out.println(SDPGenerator.getResponseSessionDescription(sdp));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (SdpException e) {
			e.printStackTrace();
		}
	}

}
