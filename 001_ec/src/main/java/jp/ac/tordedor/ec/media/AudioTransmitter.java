package jp.ac.tordedor.ec.media;

import java.awt.Component;
import java.io.IOException;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.DataSink;
import javax.media.Manager;
import javax.media.MediaException;
import javax.media.MediaLocator;
import javax.media.NoProcessorException;
import javax.media.NotRealizedError;
import javax.media.Processor;
import javax.media.control.FormatControl;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.swing.JFrame;

/**
 * RTPを用いて音声のやりとり行う
 * 
 */
public class AudioTransmitter {
	
	private String url; 
	
	/**
	 * Null means capture from a local microphone; it is set only from a non-empty constructor
	 * argument.
	 */
	private String media = null; 
	
	private int port;
	
	/**
	 * Stays null when no track accepts the format; close() then throws and isPlaying() returns
	 * false.
	 */
	private DataSink dataSink;
	
	/**
	 * Target RTP encoding, applied only to the first track that accepts it.
	 */
	private AudioFormat format;
	
	/** Default value of 8 bits */
	public static int rtp_bit = 8;
	
	private Processor processor = null;

	/** タイムアウト時間（ミリ秒） */
	private long waiting_time = 10000; 

	/**
	 * Defaults to GSM over RTP at 8000 Hz, 8-bit, mono, captured from the local microphone.
	 */
	public AudioTransmitter(String dist_url, int port) throws MediaException{
		this(null, dist_url, port, new AudioFormat(
				AudioFormat.GSM_RTP, // codec
				8000.0, // sample frequency (Hz)
				8, // Sample size in bits. 
				1));	// the number of channels 
	}
	
	public AudioTransmitter(String dist_url, int port, AudioFormat format) throws MediaException{
		this(null, dist_url, port, format);
	}
	
	/**
	 * コンストラクタ
	 * @throws MediaException 
	 */
	public AudioTransmitter(String media, String dist_url, int port) throws MediaException{
		this(media, dist_url, port, new AudioFormat(
				AudioFormat.GSM_RTP, // codec
				8000.0, // sample frequency (Hz)
				8, // Sample size in bits. 
				1));	// the number of channels 
	}
	
	/**
	 * コンストラクタ
	 * @throws MediaException 
	 */
	public AudioTransmitter(String media, String dist_url, int port, AudioFormat format) throws MediaException{
		
		this.url = dist_url;
		this.port = port;
		// An empty string is treated like null, so "" selects the microphone rather than an empty
		// locator.
		if(media != null && !media.equals("")) this.media = media;
		this.format = format;
		
		this.init();
	}
	
	/**
	 * 初期化
	 * @throws MediaException 
	 */
	private void init() throws MediaException{

		MediaLocator locator = null;
		
		/* PCに接続しているマイクを利用する場合 */
		if(this.media == null){
			// プロセッサの生成
			AudioFormat format = new AudioFormat(
					AudioFormat.LINEAR,		// codec
					8000.0, 			// sample frequency (Hz)
					8, 					// Sample size in bits. 
					1);					// the number of channels
			
			/* 利用可能なメディアがあるか */
			Vector devices = CaptureDeviceManager.getDeviceList( format );
			
			CaptureDeviceInfo deviceInfo = null;	// 使用するデバイスの情報 
	
			// Construction fails before any processor exists if no device supports the linear
			// format.
			if( devices.isEmpty() ) {
				throw new MediaException("There is no available CaptureDevice."); // 利用可能なメディアなし
			}else{
				// The first listed device is taken, in the order CaptureDeviceManager returns.
				deviceInfo = (CaptureDeviceInfo)devices.elementAt( 0 ); // 最初の頭が利用可能
				locator = deviceInfo.getLocator(); // urlのような何か
			}
		}else{
			/* ファイルなどから読み込む場合 */
			locator = new MediaLocator( media ); // 処理するメディアを選択する
		}
	    
	    try {
			// NoProcessorException is a MediaException subclass, so it propagates unchanged while
			// IOException is wrapped.
			processor = Manager.createProcessor( locator ); // プロセッサを生成
		} catch (IOException e1) {
			throw new MediaException(e1.getMessage());
		} catch (NoProcessorException e1) {
			throw e1;
		}
	    
	    WaitingListener listener = new WaitingListener(); // イベントを待つクラス
	    // Registered before configure() so that the state change is recorded in the listener even
	    // if it arrives before the wait starts.
	    processor.addControllerListener(listener);
	    
	    processor.configure(); // 反応待ち
		
		synchronized (listener) { // イベントを待つ
			// Returns after at most waiting_time ms even without the event, hence the state check
			// below.
			listener.waitForEvent( Processor.Configured );
	  	}
		if (processor.getState() < Processor.Configured) throw new MediaException("The processor could not be configured.");
	    
	    // RAW content makes the output a plain DataSource that can be handed to an RTP data sink
	    // instead of a file multiplexer.
	    processor.setContentDescriptor( new ContentDescriptor(ContentDescriptor.RAW));
	    TrackControl track[] = processor.getTrackControls();
	    
	    boolean encodingOk = false;
	    
		// RTPで送信するフォーマットに設定できるか調べる
	    for(int i = 0; i < track.length; i++){
			// Only the first track that accepts the format stays enabled, and every other track is
			// disabled. For example, if track 0 rejects the format and track 1 accepts it, track 0
			// is disabled and track 1 carries the stream.
			if (!encodingOk && track[i] instanceof FormatControl) {
				if (track[i].setFormat(format) == null) {
					track[i].setEnabled( false );
				} else {
					encodingOk = true;
				}
			} else {
				track[i].setEnabled( false );
			}
	    }

		// With no accepting track the constructor returns normally but leaves dataSink null.
		if (encodingOk) {
	    	
	    	// realize待ち
		    processor.realize();
		    
		    /* 暫く待つ */
			synchronized (listener) { 
				// On a timeout the wait falls through, and getDataOutput then throws
				// NotRealizedError, reported below as MediaException.
				listener.waitForEvent( Processor.Realized ); 
		  	}
			
			DataSource ds = null;
			try {
				ds = processor.getDataOutput();
			} catch (NotRealizedError e1) {
				throw new MediaException("The processor could not be realized.");
			}
			
			try {
				MediaLocator ml = new MediaLocator( "rtp://" + url + ":" + port + "/audio/1" );
				dataSink = Manager.createDataSink( ds, ml );
			} catch (Exception e) {
				throw new MediaException(e.getMessage());
			}
		}
	}
	
	/**
	 * JMF标准のRealizedListener
	 */
	class WaitingListener implements ControllerListener {
		Thread th;
		int state;
		/**
		 * Last processor state reported to controllerUpdate, read by the waiting thread.
		 */
		int previous;
		
		/**
		 * Starts a thread that waits on itself for up to waiting_time ms, unless previous already
		 * reached the target, then joins it; the caller thus blocks until notified or timed out.
		 */
		public void waitForEvent (int state){
			this.state = state;
			
			th = new Thread() { 
				public void run() { 
					try { 
						synchronized(this) {
							// Skips waiting when the state was reached before the thread started.
							if (previous < state)
								wait(waiting_time); 
						}
					} catch (InterruptedException e) { }
				} 
			};
			
			th.start();
			
			try {
				th.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		public void controllerUpdate(ControllerEvent evt) {
			Processor p = (Processor)evt.getSourceController();
			
			// Recorded even when no waiter exists, so a later waitForEvent sees the earlier
			// transition.
			previous = p.getState();
			
			if (th == null)
				return;
			
			// Notifies on the thread object, which is the monitor the run method waits on.
			if (p.getState() >= state){
				synchronized( th ) {
					th.notifyAll();	
				}
			}
		}
	}
	
	/**
	 * 再生開始
	 * @throws IOException 
	 * @throws SecurityException 
	 */
	public void play() throws SecurityException, IOException{
		dataSink.open();
		dataSink.start();
		processor.start();
	}

	/**
	 * 終了
	 */
	public void close(){
		// Fails when construction ended without a data sink.
		if(dataSink == null || processor == null) throw new NullPointerException("まだ初期化されていません");
		processor.close();
		dataSink.close();
	}
	
	/**
	 * 再生中かどうかを返す
	 * @return
	 */
	public boolean isPlaying(){
		if(processor == null || dataSink == null) return false;
		// Only the Started state counts as playing.
		return processor.getState() == Processor.Started ? true : false;
	}
	
	/**
	 * 再生／停止などのボタンのみを含んだ小さなPanelを返す
	 * 送信中の場合にのみ利用可能
	 * @return Component
	 */
	public Component getControlPanelComponent(){
		if(processor != null){
			return processor.getControlPanelComponent();
		}else{
			throw new NullPointerException("Playerが作られていません");
		}
	}
	
	/**
	 * for debug
	 */
	public static void main(String[] args) throws Exception {
		try {
			
			// Sends ULAW over RTP from the microphone to the first argument, or to a fixed host,
			// on port 22224.
			AudioTransmitter at = new AudioTransmitter(
				args.length > 0 ? args[0] : "192.168.0.12", // 送信先のurl
				22224, // ポート
				new AudioFormat(
					AudioFormat.ULAW_RTP, // codec
					8000.0, // sample frequency (Hz)
					8, // Sample size in bits. 
					1));	// the number of channels 
			at.play();
			
			JFrame jf = new JFrame();
			jf.add(at.getControlPanelComponent());
			jf.setVisible(true);
			jf.pack();
			jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			System.out.print(at.isPlaying());
			
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
