package jp.ac.tordedor.ec.media;

import java.awt.Component;

import javax.media.MediaException;

public interface MediaPlayer{
	public  String getRequestSessionDescription(int a_port, String a_string, String v_string);
	public  int[]  getReceivableFormats(String type);
	public  void   addAvailableFormat(int format);
	public  String getResponseSessionDescription(String a_string, int a_port, String v_string, String uHost);
	public  net.sourceforge.jsdp.SessionDescription getResponseSessionDescription(net.sourceforge.jsdp.SessionDescription sdp);
	public  void   receiveMediaStream(String file) throws MediaException; 
	public  void   sendMediaStream(String url, int port) throws MediaException;
	public  void   sendMediaStream(String file) throws MediaException, java.io.IOException;
	public  void   sendMediaStream(String url, int port, String media) throws MediaException;
	public  void   stopReceivingMediaStream();
	public  void   stopSendingMediaStream();
	public  boolean isAvailable(String type);
	public  boolean isPlaying();
	public  Component getTransmitterController();
	public  Component getReceiverController();
	public  Component getVisualComponent();
	public  boolean isSending();
	public  net.sourceforge.jsdp.SessionDescription getRequestSessionDescription(String v_32_addr, String seesion_user_name) throws MediaException;
}
