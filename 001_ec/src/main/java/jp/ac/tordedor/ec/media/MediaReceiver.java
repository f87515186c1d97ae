/*
 * Receives RTP audio and video sessions, described either by a port or by an SDP description. It
 * creates one RTPManager and socket adapter per session and builds a JMF Player for each new
 * incoming stream. initialize() opens the sessions and blocks up to 30 s until update() signals
 * through dataSync that a stream yielded a player. On success, registered MediaListeners get
 * RECEIVE; on failure the receiver closes and throws. update() also closes everything on a payload
 * change or an RTCP BYE, and close() disposes managers, adapters and players and dispatches
 * TERMINATE. The dataReceived flag and the player fields are shared between callers and update().
 * Request and response SDP are built through SDPGenerator.
 */
package jp.ac.tordedor.ec.media;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaException;
import javax.media.Player;
import javax.media.control.BufferControl;
import javax.media.format.AudioFormat;
import javax.media.protocol.DataSource;
import javax.media.rtp.Participant;
import javax.media.rtp.RTPControl;
import javax.media.rtp.RTPManager;
import javax.media.rtp.ReceiveStream;
import javax.media.rtp.ReceiveStreamListener;
import javax.media.rtp.event.ByeEvent;
import javax.media.rtp.event.NewReceiveStreamEvent;
import javax.media.rtp.event.ReceiveStreamEvent;
import javax.media.rtp.event.RemotePayloadChangeEvent;
import javax.media.rtp.event.StreamMappedEvent;
import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;
import javax.swing.JFrame;

/**
 * Manages media streaming. 
 *
 */

public class MediaReceiver implements ReceiveStreamListener {

	/** Available video formats accepted at the client(the order is not specified) */
	protected int[] receivableJmfVideoFormats = {
			34,
			26,
			31
	};
	
	/** Available audio formats accepted at the client(the order is not specified) */
	protected int[] receivableJmfAudioFormats = {
			4,
			3,
			0,
			5,
			6,
			8,
			15
	};
	

	/**
	 * Ascending copies of the receivable format arrays, filled by the no-arg constructor; the
	 * video list is advertised in the request SDP.
	 */
	List<Integer> availableVideoFormats = new ArrayList<Integer>();
	List<Integer> availableAudioFormats = new ArrayList<Integer>();

	/** 映像用プレイヤ */
	private Player video_player;
	
	/** 音声用プレイヤ */
	private Player audio_player;
	
	/** 受信用RTPマネージャ */
	private RTPManager mgrs[];
	
	/** RTPのソケットアダプタ */
	private RTPSocketAdapter adapter[];
	
	/** データ受信待ち用の同期オブジェクト */
	Object dataSync = new Object();

	/**
	 * One listener shared by every player created in update(), used to block until each one is
	 * realized.
	 */
	private WaitingListener listener = new WaitingListener();
	
	/**
	 * Set by update() once a player is ready and cleared by close(); initialize() polls it under
	 * dataSync.
	 */
	boolean dataReceived = false;
	
	/** 接続先for rtpmanager */
	SessionInformation[] info = null;
	
	/**
	 * Default ports advertised by getRequestSessionDescription; the setters change only what is
	 * advertised.
	 */
	private int audio_port = 22222;
	
	private int video_port = 44444;

	/**
	 * Set by initialize() and cleared only by stop(); receiveMedia(sdp) needs both this flag and a
	 * started player to take the update path.
	 */
	private boolean playing;

	private List<MediaListener> listeners = new ArrayList<MediaListener>();
	
	/**
	 * コンストラクタ
	 */
	public MediaReceiver(){
		// Sorting makes the lists ascending, so video {34, 26, 31} becomes [26, 31, 34].
		Arrays.sort(receivableJmfVideoFormats);
		for(int fmt : receivableJmfVideoFormats){
			availableVideoFormats.add(Integer.valueOf(fmt));
		}
		Arrays.sort(receivableJmfAudioFormats);
		for(int fmt: receivableJmfAudioFormats){
			availableAudioFormats.add(Integer.valueOf(fmt));
		}
	}
	
	
    /**
     * コンストラクタ
     * @throws UnknownHostException 
     */
    public MediaReceiver(int port) throws UnknownHostException{
    	this();
    	info = new SessionInformation[1];
    	InetAddress addr =InetAddress.getByName("localhost");
    	// A single session on the loopback address; initialize() uses only its port and ttl for
    	// the socket, and prints the address.
    	info[0] = new SessionInformation(addr.getHostAddress(), port);
    }

    /**
     * コンストラクタ
     * @throws UnknownHostException 
     * @throws SdpException 
     */
    public MediaReceiver(SessionDescription sdp) throws UnknownHostException, SdpException{
    	this();
    	info = this.getSessionInformations(sdp);
    }
    
    /**
     * 
     * @throws MediaException
     * @throws IOException
     */
    public void receiveMedia() throws MediaException, IOException{
    	this.initialize(info);
    	this.play();
    }
    
    /**
     * 
     * @param sdp
     * @throws MediaException 
     * @throws IOException 
     * @throws SdpException 
     */
    public void receiveMedia(SessionDescription sdp) throws MediaException, IOException, SdpException{
    	// A started player with stop() not yet called reuses the update path; otherwise a fresh
    	// session is built from the SDP.
    	if(this.isPlaying() && playing){
    		this.setNewSessionDescription(sdp);
    	}else{
    		this.info = this.getSessionInformations(sdp);
        	this.initialize(this.info);
        	this.play();
        	
    	}
    }
    
    /**
    * 与えられた接続情報で初期化
    * Listenerの登録
    */
    private void initialize(SessionInformation[] sessions) throws IOException, MediaException {
    	this.playing = true;
    	
    	// One manager and one adapter per session, each at the same index as its session.
    	this.mgrs = new RTPManager[sessions.length];
    	this.adapter = new RTPSocketAdapter[sessions.length];
    	
    	for (int i = 0; i < sessions.length; i++) {
    		SessionInformation session = sessions[i];

    		System.err.println("  - Open RTP session for: addr: " + session.addr + " port: " + session.port + " ttl: " + session.ttl);

    		mgrs[i] = RTPManager.newInstance();
    		// Registered before the manager is initialized, so streams that arrive immediately
    		// still reach update().
    		mgrs[i].addReceiveStreamListener(this);

    		// The socket is bound to the local host and the session port; session.addr is not used
    		// here.
    		adapter[i] = new RTPSocketAdapter(InetAddress.getLocalHost(), session.port,session. ttl);

    		mgrs[i].initialize( adapter[i] );

    		// todo: RTP bandwidth control.
    		BufferControl bc = (BufferControl)mgrs[i].getControl("javax.media.control.BufferControl");
    		// BufferControl may be absent; when present, its length is set to 350 ms.
    		if (bc != null)
    			bc.setBufferLength(350);
    	}

    	long then = System.currentTimeMillis();
    	// 30 seconds in total; the loop wakes at least once a second, so it polls about 30 times
    	// and prints a waiting line each round.
    	long waitingPeriod = 1000 * 30;

    	try {
    		synchronized (dataSync) {
    			while ( !dataReceived && System.currentTimeMillis() - then < waitingPeriod) {
    				if ( !dataReceived )
    					System.err.println("  - Waiting for RTP data to arrive...");
    				dataSync.wait(1000);
    			}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}

    	if ( !dataReceived ) {
    		// On timeout, close() also dispatches TERMINATE before the exception reaches the
    		// caller.
    		this.close();
    		throw new MediaException("No RTP data was received.");
    	}else{
    		MediaReceiveEvent evt = new MediaReceiveEvent(this, MediaReceiveEvent.EventType.RECEIVE);
        	this.dispatchEvent(evt);
    	}
    }

    /**
	 * for media_updateSession method
	 * @throws SdpException 
	 * @throws UnknownHostException 
	 */
    public void setNewSessionDescription(SessionDescription sdp) throws IOException, MediaException, UnknownHostException, SdpException{
    	try {
			// A fixed 3-second pause comes before the current session is torn down.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    	// Only a session with a started player is closed before re-initializing.
    	if(this.isPlaying()){
    		this.close();
    	}
    	SessionInformation[] info = this.getSessionInformations(sdp);
    	this.initialize(info);
    	this.play();
    }
    
    /**
     * SessionDescriptionからSessionInformationを得る
     * @param sdp
     * @return
     * @throws UnknownHostException
     * @throws SdpException
     */
    @SuppressWarnings("unchecked")
	private SessionInformation[] getSessionInformations(SessionDescription sdp) throws UnknownHostException, SdpException{
    	// One entry per media description, all sharing the session-level connection address; for
    	// example, audio on 22222 and video on 44444 yield two entries with those ports.
    	Vector<MediaDescription> media = sdp.getMediaDescriptions(true);
    	SessionInformation[] info = new SessionInformation[media.size()];
    	
    	Connection c = sdp.getConnection();
		// Only the session-level connection is read; a per-media connection line is not consulted.
		InetAddress addr =InetAddress.getByName(c.getAddress());
		int i = 0;
    	for (MediaDescription md : media) {
    		Media m = md.getMedia();
    		int port = m.getMediaPort();
        	
        	info[i++] = new SessionInformation(addr.getHostAddress(), port);
    	}
    	return info;
    }
	
	/**
	 * Starts whichever players exist when called.
	 */
	public void play(){
		if(this.video_player != null) this.video_player.start();
		if(this.audio_player != null) this.audio_player.start();
	}
	
	public void stop(){
		playing = false;
		if(this.video_player != null) this.video_player.stop();
		if(this.audio_player != null) this.audio_player.stop();
	}

	/**
	 * 
	 * @return
	 */
	public boolean isPlaying(){
		// When a video player exists, it alone decides; the audio player counts only when there is
		// no video player.
		if(this.video_player == null) return this.audio_player != null && this.audio_player.getState() == Player.Started;
		return this.video_player.getState() == Player.Started ? true : false;
	}
	
	/**
	 * 
	 * @return
	 */
	public Component getControlPanelComponent(){
		// The audio player's panel is preferred over the video one.
		if(this.audio_player != null){
			return this.audio_player.getControlPanelComponent();
		}else if(this.video_player != null){
			return this.video_player.getControlPanelComponent();
		}else{
			throw new NullPointerException("Playerが作られていません");
		}
	}

	/**
	 * 
	 * @return
	 */
	public Component getVisualComponent(){
		if(this.video_player != null){
			return this.video_player.getVisualComponent();
		}else{
			throw new NullPointerException("Playerが作られていません");
		}
	}

	/**
	 * クリーンアップ．
	 * Player，RTPManager，RTPSocketAdapterを閉じる
	 */
	synchronized void close() {
		// Reset first, so that a later initialize() waits for new data.
		this.dataReceived = false;
		
		/* RTPManager */
		for (int i = 0; i < mgrs.length; i++) {
			if (mgrs[i] != null) {
				// Removes the targets before dispose(), so each manager's session ends before its
				// resources are released.
				mgrs[i].removeTargets( "Closing session from VideoPlayer"); // targetをはずす
				mgrs[i].dispose(); // Call dispose of all SessionManager opened by this manager
				mgrs[i] = null;
			}
		}

		if (adapter != null) {
			for (RTPSocketAdapter socketAdapter : adapter) {
				if (socketAdapter != null) {
					socketAdapter.close(); // Call close of all RTPSocketAdapter opened by this manager
					socketAdapter = null;
				}
			}
		}

		/* Player */
		if (this.video_player != null) {
			this.video_player.close();
			this.video_player.deallocate();
			this.video_player = null;
		}
		
		if (this.audio_player != null) {
			this.audio_player.close();
			this.audio_player.deallocate();
			this.audio_player = null;
		}
		
		// TERMINATE is dispatched on every close, including those from update() and from a
		// timed-out initialize().
		MediaReceiveEvent evt = new MediaReceiveEvent(this, MediaReceiveEvent.EventType.TERMINATE);
    	this.dispatchEvent(evt);
	}

	/**
	 * フォーマットの変更時などに呼び出される
	 */
	public synchronized void update( ReceiveStreamEvent evt) {

		Participant participant = evt.getParticipant();
		ReceiveStream stream = evt.getReceiveStream();

		if (evt instanceof RemotePayloadChangeEvent) {

			System.err.println("  - Received an RTP PayloadChangeEvent.");
			System.err.println("Sorry, cannot handle payload change.");
			// Any payload change ends the whole receiver, not just the affected stream.
			this.close();

		} else if (evt instanceof NewReceiveStreamEvent) {

			try {
				stream = ( (NewReceiveStreamEvent) evt).getReceiveStream();
				DataSource ds = stream.getDataSource();

				RTPControl ctl = (RTPControl)ds.getControl("javax.media.rtp.RTPControl");

				if (ctl != null){
					System.err.println("  - Recevied new RTP stream: " + ctl.getFormat());
				}else{
					System.err.println("  - Recevied new RTP stream");
				}

				if (participant == null)
					System.err.println("      The sender of this stream had yet to be identified.");
				else {
					System.err.println("      The stream comes from: " + participant.getCNAME());
				}
				
				// A missing RTPControl gives a null format, which fails the AudioFormat test
				// below, so such a stream is treated as video.
				Format receivedMediaFormat = (ctl != null) ? ctl.getFormat() : null;

				Player p = javax.media.Manager.createPlayer(ds);
				if (p == null)
					return;
				
				
				// Each kind holds one player; a later stream of the same kind overwrites the
				// field.
				if(receivedMediaFormat instanceof AudioFormat){
					this.audio_player =p;
				}else{
					this.video_player =p;
				}

				p.addControllerListener( listener );
				p.realize();

				 /* 暫く待つ */
				synchronized (listener) {
					// Blocks this update() call until the listener reports Realized or stops
					// waiting.
					listener.waitForEvent( Player.Realized );
				}

				// Wakes the wait loop in initialize().
				synchronized (dataSync) {
					dataReceived = true;
					dataSync.notifyAll();
				}
			} catch (Exception e) {
				System.err.println("NewReceiveStreamEvent exception " + e.getMessage());
				// dataReceived stays false here, so initialize() keeps waiting and times out if no
				// other stream succeeds.
				return;
			}

		} else if (evt instanceof StreamMappedEvent) {

			if(stream != null && stream.getDataSource() != null) {
				DataSource ds = stream.getDataSource();
				RTPControl ctl = (RTPControl)ds.getControl( "javax.media.rtp.RTPControl");

				System.err.println("  - The previously unidentified stream ");
				if (ctl != null)
					System.err.println( "      " + ctl.getFormat());
				System.err.println("      had now been identified as sent by: " + participant.getCNAME());
			}
		} else if (evt instanceof ByeEvent) {
			System.err.println("  - Got \"bye\" from: " + participant.getCNAME());
			// A BYE from the sender closes all sessions and players and dispatches TERMINATE.
			this.close();
		}
	}
	
	public void addMediaListener(MediaListener listener){
		this.listeners.add(listener);
	}

	public boolean removeMediaListener(MediaListener listener){
		return this.listeners.remove(listener);
	}
	
	/** 登録済みのリスナにイベントを通知する */
	private void dispatchEvent(MediaReceiveEvent e){
		Iterator iterator = this.listeners.iterator();
		while(iterator.hasNext()) {
			MediaListener listener = (MediaListener)iterator.next();
			// Routes each listener to receiveMedia or terminateMedia by the event type.
			switch(e.type){
			case RECEIVE:
				listener.receiveMedia(e);
				break;
			case TERMINATE:
				listener.terminateMedia(e);
				break;
			}
		}
	}
	
	/**
	 * SessionDescriptionを渡して，応答用のSessionDescriptionを得る
	 * 受信可能なメディアのフォーマット・受信用ポートを通知
	 * @param sdp
	 * @return
	 * @throws SdpException 
	 * @throws UnknownHostException 
	 */
	public SessionDescription getResponseSessionDescription(SessionDescription sdp) throws UnknownHostException, SdpException{
		SessionDescription ret = SDPGenerator.getResponseSessionDescription(sdp);
		return ret;
	}

	/**
	 * 動作確認用
	 */
	public static void main(String[] args) throws FileNotFoundException, IOException{
		MediaReceiver receiver;
		try {
			// Listens on port 44444, opens a window with the video and control panel on RECEIVE,
			// and exits on TERMINATE.
			receiver = new MediaReceiver(44444);
			receiver.addMediaListener(new MediaListener(){
				public void receiveMedia(MediaReceiveEvent e){
					JFrame jf = new JFrame();
					MediaReceiver receiver = (MediaReceiver)e.getSource();
					jf.setLayout(new BorderLayout());
					Component video = receiver.getVisualComponent();
					video.setPreferredSize(new Dimension(640,480));
					jf.add(video, BorderLayout.CENTER);
					jf.add(receiver.getControlPanelComponent(), BorderLayout.SOUTH);
					jf.setVisible(true);
					jf.pack();

					jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				}
				public void terminateMedia(MediaReceiveEvent e){
					System.out.println("Bye");
					System.exit(1);
				}
			});
			receiver.receiveMedia();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 
	 * @return
	 * @throws UnknownHostException
	 * @throws SdpException
	 */
	public SessionDescription getRequestSessionDescription()
		throws UnknownHostException, SdpException{
		InetAddress addr =InetAddress.getLocalHost();
		List<Integer> audio = null;
		// Builds a request advertising the local host address, the audio and video ports and the
		// sorted video formats, with the audio format list passed as null.
		SessionDescription sdp = 
			SDPGenerator.getRequestSessionDescription(
				0, 
				"media_sender", 
				"-", 
				addr.getHostAddress(), 
				audio, 
				this.getAudioPort(), 
				this.availableVideoFormats, 
				this.getVideoPort());
		return sdp;
		
	}
	
	public Player getVideoPlayer(){
		return this.video_player;
	}

	public int getAudioPort() {
		return audio_port;
	}


	public void setAudioPort(int audio_port) {
		this.audio_port = audio_port;
	}


	public int getVideoPort() {
		return video_port;
	}


	public void setVideoPort(int video_port) {
		this.video_port = video_port;
	}
}
