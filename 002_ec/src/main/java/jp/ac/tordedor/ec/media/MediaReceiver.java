/*
 * Receives RTP audio and video for one or more sessions and plays each incoming stream with its
 * own JMF Player. Sessions come from a local port or an SDP description; receiveMedia() opens one
 * RTPManager per session, blocks until a first stream arrives or 30 seconds pass, and starts the
 * players once data is there. update() handles RTP events, creating and realizing a player per new
 * stream and signalling initialize() through dataSync and dataReceived. Registered MediaListeners
 * get RECEIVE once data arrives and TERMINATE on each close(), which disposes the managers,
 * sockets and players.
 */
package jp.ac.tordedor.ec.media;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.media.Format;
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
import javax.swing.JFrame;

import net.sourceforge.jsdp.Connection;
import net.sourceforge.jsdp.Media;
import net.sourceforge.jsdp.MediaDescription;
import net.sourceforge.jsdp.SessionDescription;

public class MediaReceiver implements ReceiveStreamListener{
	
	/**
	 * Unordered as written; the constructor sorts both arrays in place and copies them into the
	 * lists, so video becomes 26, 31, 34 and audio 0, 3, 4, 5, 6, 8, 15.
	 */
	protected int receivableJmfVideoFormats[] = new int[]{
			34,
			26,
			31
	};
	protected int receivableJmfAudioFormats[] = new int[]{
			4,
			3,
			0,
			5,
			6,
			8,
			15
	};
	List<Integer> availableVideoFormats = new ArrayList<Integer>();
	List<Integer> availableAudioFormats = new ArrayList<Integer>();
	
	private Player video_player = null;
	private Player audio_player = null;
	private RTPManager mgrs[];
	private RTPSocketAdapter adapter[];
	/**
	 * Monitor and flag shared between update(), which sets dataReceived once a stream's player is
	 * realized, and initialize(), which waits on it; close() resets the flag so a later
	 * initialize() waits again.
	 */
	Object dataSync = new Object();
	private WaitingListener listener = new WaitingListener();

	boolean dataReceived = false;
	/**
	 * One entry per RTP session; it stays null after the no-argument constructor until
	 * receiveMedia(sdp) fills it.
	 */
	SessionInformation info[] = null;

	/**
	 * These ports are only advertised in getRequestSessionDescription; sessions are opened on the
	 * ports held in info.
	 */
	private int audio_port = 22222;
	private int video_port = 44444;
	
	public MediaReceiver(){
		Arrays.sort(this.receivableJmfVideoFormats);
		for (int format : this.receivableJmfVideoFormats){
			this.availableVideoFormats.add(format);
		}
		Arrays.sort(this.receivableJmfAudioFormats);
		for (int format : this.receivableJmfAudioFormats){
			this.availableAudioFormats.add(format);
		}
		
	}
	
	public MediaReceiver(int port) throws java.net.UnknownHostException{
		this();
		this.info = new SessionInformation[1];
		// A single session on the given port, whose address is what "localhost" resolves to.
		InetAddress addr = InetAddress.getByName("localhost");
		this.info[0] = new SessionInformation(addr.getHostAddress(), port);
	}
	
	public MediaReceiver(SessionDescription sdp) throws java.net.UnknownHostException{
		this();
		this.info = this.getSessionInformations(sdp);
	}
	
	
	public void receiveMedia() throws MediaException, IOException{
		this.initialize(this.info);
		this.play();
	}
	public void receiveMedia(SessionDescription sdp) throws MediaException, IOException{
		if (isPlaying() == true){
			this.setNewSessionDescription(sdp);
		}
		else{
			this.info = this.getSessionInformations(sdp);
			this.initialize(this.info);
			this.play();
		}
	}
	
	private void initialize(SessionInformation sessions[])
			throws IOException, MediaException{
		
		// mgrs[i] and adapter[i] belong to sessions[i]; close() walks both arrays by the same
		// index.
		this.mgrs = new RTPManager[sessions.length];
		this.adapter = new RTPSocketAdapter[sessions.length];

		for (int i = 0; i < sessions.length; i++){
			SessionInformation session = sessions[i];
			System.err.println(
					"  - Open RTP session for: addr: "+session.addr + " port: " + session.port + " ttl: "+session.ttl);
			this.mgrs[i] = RTPManager.newInstance();
			this.mgrs[i].addReceiveStreamListener(this);
			// The adapter is given the local host's address rather than session.addr, which here
			// is only logged.
			this.adapter[i] = new RTPSocketAdapter(InetAddress.getLocalHost(), session.port, session.ttl);
			this.mgrs[i].initialize(adapter[i]);

			BufferControl bc = (BufferControl) this.mgrs[i].getControl("javax.media.control.BufferControl");
			if (bc != null)
				bc.setBufferLength(350);
		}
		
		long then = System.currentTimeMillis();
		long waitingPeriod = 30000;
		try{
			synchronized(dataSync){
				// Waits in one-second slices, releasing dataSync so update() can set the flag, for
				// at most 30 seconds: about 30 passes when no stream ever arrives, none if one
				// already did.
				while (!dataReceived &&  (System.currentTimeMillis() - then) < waitingPeriod) {
					if (!dataReceived)
						System.err.println("  - Waiting for RTP data to arrive...");
					dataSync.wait(1000);
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		// On timeout close() runs first, so listeners see TERMINATE before the caller gets the
		// exception.
		if (!dataReceived) {
			this.close();
			throw new MediaException("No RTP data was received.");
		}
		
		// RECEIVE is sent after the first stream's player is realized; players for later streams
		// may still be created after this.
		MediaReceiveEvent evt = new MediaReceiveEvent(this, MediaReceiveEvent.EventType.RECEIVE);
		this.dispatchEvent(evt);
		
	}
	
	public void setNewSessionDescription(SessionDescription sdp) throws IOException, MediaException{
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
			
		if (this.isPlaying() == true){
			this.close();
		}
		this.info = this.getSessionInformations(sdp);
		this.initialize(this.info);
		this.play();
	}
	
	/**
	 * Pairs the one session-level connection address with each media description's port, so an
	 * audio line on port 22222 and a video line on 44444 give two sessions with the same address.
	 */
	private SessionInformation[] getSessionInformations(SessionDescription sdp)
			throws java.net.UnknownHostException{
		
		MediaDescription media[] = sdp.getMediaDescriptions();
		SessionInformation info[] = new SessionInformation[media.length];
		
		// only the session-level connection address is used
		Connection c = sdp.getConnection();
		InetAddress addr = InetAddress.getByName(c.getAddress());
		
		int i = 0;
		for (MediaDescription md : media){
			Media m = md.getMedia();
			int port = m.getPort();
			
			info[i++] = new SessionInformation(addr.getHostAddress(), port);
		}	
		
		return info;
	}

	/**
	 * Starts whichever players exist; the first stream's player is started here after
	 * initialize(), not in update().
	 */
	public void play(){
		if (this.video_player != null){
			this.video_player.start();
		}
		if (this.audio_player != null){
			this.audio_player.start();
		}
	}

	public void stop(){
		if (this.video_player != null){
			this.video_player.stop();
		}
		if (this.audio_player != null){
			this.audio_player.stop();
		}
	}
	public boolean isPlaying(){
		// With a video player present its state alone decides; otherwise an audio player must be
		// Started.
		if (this.video_player == null){
			return this.audio_player != null && this.audio_player.getState() == Player.Started;
		}
		else{
			boolean playing = this.video_player.getState() == this.video_player.Started;
			return playing;
		}
	}
	public Component getControlPanelComponent(){
		if (this.audio_player != null){
			return this.audio_player.getControlPanelComponent();
		}
		else if (this.video_player != null){
			return this.video_player.getControlPanelComponent();
		}
		else{
			throw new NullPointerException("Playerが作られていません");
		}
	}
	public Component getVisualComponent(){
		if (this.video_player != null){
			return this.video_player.getVisualComponent();
		}
		else{
			throw new NullPointerException("Playerが作られていません");
		}
	}
	/**
	 * Synchronized on this, like update(), so it cannot interleave with stream handling; update()
	 * calls it re-entrantly on a payload change or BYE.
	 */
	synchronized void close(){

		this.dataReceived = false;
		for (int i = 0; i < this.mgrs.length; i++){
			if (this.mgrs[i] != null){

				mgrs[i].removeTargets("Closing session from VideoPlayer");
				mgrs[i].dispose();
				mgrs[i] = null;
			}
		}
		if (this.adapter != null){
			for (RTPSocketAdapter socket : this.adapter){
				if (socket != null){
					socket.close();
					socket = null;;
				}
			}
		}
		if (this.video_player != null){
			this.video_player.close();
			this.video_player.deallocate();
		}
		if (this.audio_player != null){
			this.audio_player.close();
			this.audio_player.deallocate();
		}
		
		// TERMINATE is dispatched on every call, including the close() inside a timed-out
		// initialize().
		MediaReceiveEvent evt = new MediaReceiveEvent(this, MediaReceiveEvent.EventType.TERMINATE);
		this.dispatchEvent(evt);

	}
	/**
	 * Called by the RTPManagers for stream events; being synchronized, a second new stream waits
	 * until the first one's player has been realized.
	 */
	public synchronized void update(ReceiveStreamEvent evt){
		Participant participant = evt.getParticipant();
		ReceiveStream stream = evt.getReceiveStream();
		
		if (evt instanceof RemotePayloadChangeEvent) {   //Got a payload change from the sender identified by the given participant
			System.err.println("  - Received an RTP PayloadChangeEvent.");
			System.err.println("Sorry, cannot handle payload change.");
			this.close();
			return;
		}
		else if (evt instanceof NewReceiveStreamEvent){ //reflect that a new stream has been created to the participant
         	try {
				stream = ((NewReceiveStreamEvent) evt).getReceiveStream();
				DataSource ds = stream.getDataSource();
				
				RTPControl ctl = (RTPControl) ds.getControl("javax.media.rtp.RTPControl");
				if (ctl != null){
					System.err.println("  - Recevied new RTP stream: " + ctl.getFormat());
				} else
					System.err.println("  - Recevied new RTP stream");
					
				if (participant == null)
					System.err.println("      The sender of this stream had yet to be identified.");
				else {
					System.err.println("      The stream comes from: " + participant.getCNAME());
				}
				
				// Streams are sorted by format: an AudioFormat goes to audio_player and anything
				// else to video_player, so a later stream of the same kind replaces the earlier
				// reference.
				Format receivedMediaFormat = ctl.getFormat();
				//create a player by passing a RTP datasource to the Media.Manager
				Player player = javax.media.Manager.createPlayer(ds);
				
				if (player != null){
					if (receivedMediaFormat instanceof AudioFormat){
						this.audio_player = player;
					}
					else{
						this.video_player = player;
					}
					player.addControllerListener(listener);
					
					// The player must be realized before it can be started, so the handler blocks
					// below until the shared listener reports Realized.
					player.realize();
					
					synchronized (listener) {
						listener.waitForEvent(Player.Realized);
					}

					synchronized (dataSync) {
						// a stream after the first: the play() that follows initialize() may have run already
						if (dataReceived)
							player.start();
						dataReceived = true;
						dataSync.notifyAll();
					}
				}
				
			} catch (Exception e) {
				System.err.println("NewReceiveStreamEvent exception " + e.getMessage());
				return;
			}
		}
		else if (evt instanceof StreamMappedEvent) {   //reflect that an existing receive stream has been associated with a new participant
			if (stream != null && stream.getDataSource() != null) {
				DataSource ds = stream.getDataSource();

				RTPControl ctl = (RTPControl) ds.getControl("javax.media.rtp.RTPControl");
				System.err.println("  - The previously unidentified stream ");
				if (ctl != null)
					System.err.println("      " + ctl.getFormat());
				System.err.println("      had now been identified as sent by: " + participant.getCNAME());
			}
		}
		else if (evt instanceof ByeEvent) {  // Got "bye" from someone
			// A BYE from any participant closes every session, not only that participant's.
			System.err.println("  - Got \"bye\" from: " + participant.getCNAME());
			this.close();
		}
	}
	
	private List<MediaListener> listeners = new ArrayList<MediaListener>();
	public void addMediaListener(MediaListener listener){
		this.listeners.add(listener);
	}
	public boolean removeMediaListener(MediaListener listener) {
		return this.listeners.remove(listener);
	}
	/**
	 * Listeners are notified in registration order, on the thread that called initialize() or
	 * close().
	 */
	private void dispatchEvent(MediaReceiveEvent e){
		for (MediaListener listener : this.listeners){
			switch (e.type){
				case RECEIVE: listener.receiveMedia(e); break;
				case TERMINATE: listener.terminateMedia(e); break;
			}
		}
	}
	public net.sourceforge.jsdp.SessionDescription getResponseSessionDescription(net.sourceforge.jsdp.SessionDescription sdp){
		SessionDescription ret = SDPGenerator.getResponseSessionDescription(sdp);

		return ret;
		
	}
	
	public static void main(String args[])
			throws java.io.FileNotFoundException, java.io.IOException{
		try{
			// Listens on port 44444 of the local host; the frame built on RECEIVE expects a video
			// stream, shown at 640x480 above the control panel, and TERMINATE ends the process
			// with status 1.
			MediaReceiver receiver = new MediaReceiver(44444);
			
			receiver.addMediaListener(new MediaListener() {
				public void receiveMedia(MediaReceiveEvent e) {
					JFrame jf = new JFrame();
			    	MediaReceiver receiver = (MediaReceiver)e.getSource();
			    	jf.setLayout(new BorderLayout());
			    	Component video = receiver.getVisualComponent();
			    	video.setPreferredSize(new Dimension(640, 480));
			    	jf.add(video, BorderLayout.CENTER);
			    	jf.add(receiver.getControlPanelComponent(), BorderLayout.SOUTH);
			    	jf.setVisible(true);
			    	jf.pack();
			    	jf.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE); 
				}

				@Override
				public void terminateMedia(MediaReceiveEvent e) {
					System.out.println("Bye");
					System.exit(1);
				}});
			receiver.receiveMedia();
			
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public SessionDescription getRequestSessionDescription() throws java.net.UnknownHostException{
		InetAddress addr = InetAddress.getLocalHost();
		
		//TODO create a list for available audio formats
		List<Integer> audio = null;
		// Advertises the local host address, the sorted video formats 26, 31, 34 on video_port
		// 44444 and audio_port 22222, with version 0, user "media_sender" and session name "-".
		SessionDescription sdp = SDPGenerator.getRequestSessionDescription(
				0,
				"media_sender",
				"-",
				addr,
				audio,
				this.audio_port,
				this.availableVideoFormats,
				this.video_port);
		return sdp;
	}
	

	
}
