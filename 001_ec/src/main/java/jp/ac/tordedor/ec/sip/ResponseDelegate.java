/*
 * Routes each SIP response by status class. A 200 OK to an INVITE gets an ACK, and its SDP is
 * handed to the local entity. A 4xx, 5xx or 6xx becomes an ERROR entity event. On both paths the
 * From URI names the local entity, which is looked up in the shared entity container. The To URI
 * names the remote party, which is wrapped in a new EntityImpl. ACK and BYE go out through the
 * SipCore singleton, whose dialog table must already hold a dialog stored under the remote URI.
 */
package jp.ac.tordedor.ec.sip;

import java.io.UnsupportedEncodingException;

import javax.sdp.SdpFactory;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;
import javax.sip.ResponseEvent;
import javax.sip.SipException;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.entity.AbstractEntity;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResponseDelegate{	
	/**
	 * Shared singleton container that maps local URI strings to entities.
	 */
	private EntityContainer container;
	private SipCore core = SipCore.getInstance();
	private static SdpFactory factory = SdpFactory.getInstance();
	private static Log logger = LogFactory.getLog(ResponseDelegate.class);
	
	public ResponseDelegate() {
		container = EntityContainerImpl.getInstance();
	}
	
	
	/**
	 * Returns true for 2xx and 5xx and false for every other class. 1xx and 3xx are ignored, and
	 * 4xx and 6xx are reported to the entity but still yield false.
	 */
	public boolean forward(ResponseEvent evt){
		Response response = evt.getResponse();
		StatusCode code = getStatusCode(response.getStatusCode());
		boolean forwarded = false;
		switch (code) {
		case CODE1xx:
			break;
		case CODE2xx :
			doSuccessResponse(evt);
			forwarded = true;
			break;
		case CODE3xx:
			break;
		case CODE6xx:
		case CODE4xx:
			doErrorResponse(evt);
			forwarded = false;
			break;
		case CODE5xx :
			doErrorResponse(evt);
			forwarded = true;
			break;
		default:
			assert false;
		}	
		return forwarded;
	}
	
	/**
	 * Only a 200 OK is acted on, and other 2xx codes fall through. Any exception from the
	 * handlers, including the missing-SDP one, is printed and swallowed, so forward still returns
	 * true.
	 */
	public void doSuccessResponse(ResponseEvent evt){
		Response res = evt.getResponse();
		try {
			CSeqHeader cseq = (CSeqHeader) res.getHeader(CSeqHeader.NAME);
			if (res.getStatusCode() == Response.OK) {
				if (cseq.getMethod().equals(Request.INVITE)) {
					doInviteResponse(res);
				}else if (cseq.getMethod().equals(Request.NOTIFY)){
					doNotifyResponse(res);
				}else if (cseq.getMethod().equals(Request.SUBSCRIBE)) {
					doSubscribeResponse(res);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	//Acknowledges the INVITE answer and hands its SDP to the local entity
	private void doInviteResponse(Response res) throws UnsupportedEncodingException, SdpParseException {
		// In a response to a request this side sent, From is the local party and To is the remote
		// one.
		FromHeader from = (FromHeader) res.getHeader(FromHeader.NAME);
		ToHeader to = (ToHeader) res.getHeader(ToHeader.NAME);
		SipURI target_uri = (SipURI) from.getAddress().getURI();
		SipURI source_uri = (SipURI) to.getAddress().getURI();
		Entity source = new EntityImpl(source_uri);
		Entity target = container.getEntity(target_uri.toString());
		// The ACK goes out before the body is read, so a 200 without SDP is still acknowledged
		// even though the method then throws.
		core.sendAck(source);
		SessionDescription sdp = null;
		byte[] raw = res.getRawContent();
		if (raw != null) {
			String sdp_str = new String(raw, "UTF-8");
			sdp = factory.createSessionDescription(sdp_str);
			((AbstractEntity)target).handleEvent(new EntityEvent(sdp, source));
			return;
		}else
			throw new NullPointerException("Answer SDP is null");
	}
	private void doNotifyResponse(Response res) {
		
	}
	private void doSubscribeResponse(Response res) {
		
	}
	void authentication(ResponseEvent evt){
		
	}	
	void doErrorResponse(ResponseEvent evt){
		Response res = evt.getResponse();
		logger.warn("Error Response : " + res.getReasonPhrase());
		// A 401 is only logged, and no entity hears of it.
		if (res.getStatusCode() == Response.UNAUTHORIZED) {
			return;
		}		
		FromHeader from = (FromHeader) res.getHeader(FromHeader.NAME);
		ToHeader to = (ToHeader) res.getHeader(ToHeader.NAME);
		SipURI target_uri = (SipURI) from.getAddress().getURI();
		SipURI source_uri = (SipURI) to.getAddress().getURI();
		Entity source = new EntityImpl(source_uri);
		Entity target = container.getEntity(target_uri.toString());
		EntityEvent e = new EntityEvent(target, source, EntityEvent.EventType.ERROR);
		e.setStatusCode(res.getStatusCode());
		e.setMessage(res.getReasonPhrase());
		// Entities built on AbstractEntity get the event through handleEvent, and others get it
		// through receiveErrorResponse.
		if (target instanceof AbstractEntity){
			((AbstractEntity) target).handleEvent(e);
		}else{
			target.receiveErrorResponse(e);
		}
		// a 503 to an INVITE ends its session; other requests have none to end
		if (res.getStatusCode() == Response.SERVICE_UNAVAILABLE
				&& ((CSeqHeader) res.getHeader(CSeqHeader.NAME)).getMethod().equals(Request.INVITE)) {
			try {
				core.sendBye(source);
			} catch (SipException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Classifies by the first character of the decimal text. For example, 486 gives "486", which
	 * starts with "4", so the result is CODE4xx. Anything not starting with 1 to 6, such as 0 or
	 * 700, throws an IllegalAccessError.
	 */
	private StatusCode getStatusCode(int code){
		String c = ""+code;
		if (c.indexOf("1") == 0) {
			return StatusCode.CODE1xx;
		}
		if (c.indexOf("2") == 0) {
			return StatusCode.CODE2xx;
		}
		if (c.indexOf("3") == 0) {
			return StatusCode.CODE3xx;
		}
		if (c.indexOf("4") == 0) {
			return StatusCode.CODE4xx;
		}
		if (c.indexOf("5") == 0) {
			return StatusCode.CODE5xx;
		}
		if (c.indexOf("6") == 0) {
			return StatusCode.CODE6xx;
		}
		throw new IllegalAccessError("Invalid Response code!");
	}
	
	enum StatusCode{
		CODE1xx,CODE2xx,CODE3xx,CODE4xx,CODE5xx,CODE6xx
	}
}
