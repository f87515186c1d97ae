/*
 * Declares a media session facade: session descriptions for a request and a response, in both SDP
 * text and jsdp SessionDescription form; the formats a peer offers or this side can receive;
 * starting and stopping send and receive streams; and state queries plus AWT components for the
 * transmitter, receiver and video.
 */
package jp.ac.tordedor.ec.media;

import java.awt.Component;

import javax.media.MediaException;

public interface MediaPlayer{
	public  String getRequestSessionDescription(int version, String userName, String sessionName);
	public  int[]  getReceivableFormats(String sdp_str);
	public  void   addAvailableFormat(int format);
	public  String getResponseSessionDescription(String sdp_string, int version, String userName, String sessionName);
	public  net.sourceforge.jsdp.SessionDescription getResponseSessionDescription(net.sourceforge.jsdp.SessionDescription sdp);
	public  void   receiveMediaStream(String sdp_string) throws MediaException; 
	public  void   sendMediaStream(String url, int port) throws MediaException;
	/**
	 * Unlike the other two overloads, the SDP-string form may also throw IOException.
	 */
	public  void   sendMediaStream(String sdp_string) throws MediaException, java.io.IOException;
	public  void   sendMediaStream(String url, int port, String media) throws MediaException;
	public  void   stopReceivingMediaStream();
	public  void   stopSendingMediaStream();
	public  boolean isAvailable(String sdp_string);
	public  boolean isPlaying();
	public  Component getTransmitterController();
	public  Component getReceiverController();
	public  Component getVisualComponent();
	public  boolean isSending();
	public  net.sourceforge.jsdp.SessionDescription getRequestSessionDescription(String user_name, String session_name) throws MediaException;
}
