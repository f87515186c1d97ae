/*
 * Captures audio from a given media locator, or else from the first capture device offering 8 kHz
 * 8-bit mono linear audio, encodes it with a JMF Processor and sends it as RTP to a host and port.
 * The constructors do all set-up through init(): configure the processor, give at most one track
 * the target format, realize it, and bind its output to an RTP DataSink. play() then opens and
 * starts the sink and the processor, and close() releases both. The inner WaitingListener blocks
 * init() until the processor reaches each needed state, for at most waiting_time.
 */
package jp.ac.tordedor.ec.media;

import java.awt.Component;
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

public class AudioTransmitter{

	private String  url;
	private String media = null;
	private int    port;
	private DataSink       dataSink;
	private AudioFormat   format;
	public static int rtp_bit = 8;

	private Processor processor = null;
	/**
	 * Upper bound in milliseconds on each wait in WaitingListener.waitForEvent; when it elapses,
	 * init() carries on whether or not the state was reached.
	 */
	private long waiting_time = 10000;

	public AudioTransmitter(String dist_url, int port) throws MediaException{
		this(null, dist_url, port, new AudioFormat("gsm/rtp",8000,8,1));
	}
	
	public AudioTransmitter(String dist_url, int port, AudioFormat format) throws MediaException{
		this(null, dist_url, port, format);
	}

	public AudioTransmitter(String media, String dist_url, int port) throws MediaException{
		this(media, dist_url, port, new AudioFormat("gsm/rtp",8000,8,1));
	}
	public AudioTransmitter(String media, String dist_url, int port, AudioFormat format) throws MediaException{
		this.url      = dist_url;
		this.port     = port;
		// null or empty media means: capture from the first available device
		if (media != null && !media.equals(""))
			this.media = media;
		this.format = format;

		this.init();
	}

	private void init() throws MediaException{

		MediaLocator locator = null;

		if (this.media == null){
			AudioFormat format = new AudioFormat("LINEAR",8000,8,1);
			// The device list is filtered by this LINEAR capture format, not by the requested
			// output format, and the first match is used.
			Vector devices = CaptureDeviceManager.getDeviceList(format);
			CaptureDeviceInfo di = null;

			if (devices.isEmpty()){
				throw new MediaException("There is no available CaptureDevice.");
			}
			else{
				di = (CaptureDeviceInfo)devices.elementAt(0);
				locator = di.getLocator();
			}
		}
		else{
			locator = new MediaLocator(this.media);
		}

		try{
			processor = Manager.createProcessor(locator);
		}catch (java.io.IOException e){
			throw new MediaException(e.getMessage());
		}catch (NoProcessorException e){
			throw e;
		}

		WaitingListener listener = new WaitingListener();
		processor.addControllerListener(listener);

		//configure processor
		processor.configure();
		synchronized(listener){
			// Track controls and the content descriptor are only available once the processor is
			// Configured, so this wait must come before the steps below.
			listener.waitForEvent(processor.Configured);
		}

		// output as raw
		processor.setContentDescriptor(new ContentDescriptor(ContentDescriptor.RAW));

		TrackControl track[] = processor.getTrackControls();
		boolean encodingOk = false;

		// Only the first track whose FormatControl accepts this.format stays enabled, since
		// setFormat returns null for a refused format; each refusing track, each track without
		// format control and each track after the first match is disabled.
		for (int i = 0; i < track.length; i++){
			if (!encodingOk && track[i] instanceof FormatControl){
				FormatControl control = track[i];

				if (control.setFormat(this.format) == null){
					track[i].setEnabled(false);
				}
				else{
					encodingOk = true;
				}
			}
			else{
				track[i].setEnabled(false);
			}
		}

		if (encodingOk){
			processor.realize();
			//wait the realize()

			DataSource ds = null;
			synchronized(listener){
				// getDataOutput needs a realized processor; a NotRealizedError, as when the wait
				// timed out, is turned into a MediaException.
				listener.waitForEvent(processor.Realized);
			}

			try{
				ds = processor.getDataOutput();
			}catch (NotRealizedError e){
				e.printStackTrace();
				throw new MediaException(e.getMessage());
			}

			try{
				MediaLocator ml = new MediaLocator("rtp://"+this.url+":"+this.port+"/audio/1");
				this.dataSink = Manager.createDataSink(ds, ml);
			}catch (Exception e) {
				throw new MediaException(e.getMessage());
			}
		}
		else{
			throw new MediaException("No track accepts " + this.format);
		}
	}

	/**
	 * Opens and starts the sink before starting the processor, so the sink is already consuming
	 * when processed data begins to flow.
	 */
	public void play() throws java.lang.SecurityException, java.io.IOException {
		dataSink.open();
		dataSink.start();

		processor.start();
	}

	public void close(){
		if (dataSink != null && processor != null){
			processor.close();
			dataSink.close();
		}
		else{
			throw new NullPointerException("まだ初期化されていません");
		}
	}
	
	public boolean isPlaying(){
		if (this.processor == null || this.dataSink == null){
			return false;
		}
		else{
			return processor.getState() == processor.Started;  	
		}
	}

	public Component getControlPanelComponent(){
		if (this.processor != null){
			return this.processor.getControlPanelComponent();
		}
		else{
			throw new NullPointerException("Playerが作られていません");
		}
	}

	/**
	 * Lets init() block until the processor reaches a target state: waitForEvent starts a helper
	 * thread that waits on itself, and controllerUpdate wakes it once an event reports a state at
	 * least as far as the target.
	 */
	class WaitingListener implements ControllerListener{
		Thread thread;
		int previous;
		int state;

		public void waitForEvent(int state){
			this.state = state;

			thread = new Thread(){
				public void run(){
					try{
						synchronized (this){
							// No wait at all when an earlier event already reported the target;
							// JMF controller states are ordered integers, so the comparison
							// follows their order.
							if (previous < state){
								this.wait(waiting_time);
							}
						}
					}catch (InterruptedException e){
					}
				}
			};

			this.thread.start();		

			try{
				this.thread.join();
			}catch (InterruptedException e){
				e.printStackTrace();
			}
		}
		public void controllerUpdate(ControllerEvent evt){
			
			Processor processor = (Processor)evt.getSourceController();

			this.previous = processor.getState();

			if (this.thread == null){
				return;
			}

			if (processor.getState() >= this.state){
				synchronized(this.thread){
					this.thread.notifyAll();
				}    	
			}
		}
	}


	public static void main(String[] args)throws Exception{
		try{

			// Sends mu-law RTP at 8 kHz, 8 bits, mono to the host in the first argument on port
			// 22224, capturing from the first device, and shows the processor's control panel in a
			// frame.
			AudioTransmitter at = new AudioTransmitter(args.length > 0 ? args[0] : "192.168.0.11", 22224, new AudioFormat("ULAW/rtp",8000,8,1));
			at.play();
			JFrame jf = new JFrame();
			jf.add(at.getControlPanelComponent());
			jf.setVisible(true);
			jf.pack();
			jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); 
		}catch (java.lang.SecurityException e) {
			e.printStackTrace();
		}catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

}
