package jp.ac.tordedor.ec.sip;

import javax.sip.ClientTransaction;
import javax.sip.ResponseEvent;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;

import net.sourceforge.jsdp.SdpMessageParser;
import net.sourceforge.jsdp.SessionDescription;

/**
 * Forwards Responses from UA.
 *
 */
public class ResponseDelegate {

	private EventDispatcher dispatcher;
	private SipCore core;
	
	
	/**
	 * Constructs an instance of {@linkplain ResponseDelegate}.
	 */
	public ResponseDelegate(){
		dispatcher = TupleSpaceAdapter.getInstance();
		core = SipCore.getInstance();
	}
	
	/**
	 * Forwards a response according to its status code class.
	 * @param evt the response event
	 * @return true if the response was handled (2xx)
	 */
	public boolean forward(ResponseEvent evt){
		Response response = evt.getResponse();
		// getStatusCode throws IllegalAccessError, an Error rather than an Exception, for any code
		// whose first character is not 1 to 6.
		StatusCode code = getStatusCode(response.getStatusCode());
		boolean handled = false;
		switch (code){
			case CODE1xx:
				break;
			case CODE2xx:
				doSuccessResponse(evt);
				handled = true;
				break;
			case CODE3xx:
				break;
			case CODE4xx:
				break;
			case CODE5xx:
				break;
			case CODE6xx:
				break;

			default :
				assert false;
			
		}
		return  handled;
	}
	
	/**
	 * Process a 200 OK response according to the method in its CSeq.
	 * @param evt
	 */
	public void doSuccessResponse(ResponseEvent evt){
		Response res = evt.getResponse();
		try {
			CSeqHeader cseq = (CSeqHeader) res.getHeader("CSeq");
			// Only 200 is acted on; other 2xx codes still make forward return true but dispatch
			// nothing.
			if (res.getStatusCode() == Response.OK) {
				if (cseq.getMethod().equals("INVITE")) {
					// created EntityEvent
					FromHeader from		= (FromHeader)res.getHeader("From");
					ToHeader   to	 		= (ToHeader)	res.getHeader("To");
					// In a response, From and To keep the request's values, so for an INVITE
					// source is the caller and target the callee.
					SipURI  source_uri 	= (SipURI)from.getAddress().getURI();
					SipURI	target_uri		= (SipURI)to.getAddress().getURI();
					Entity source				= new EntityImpl(source_uri);
					Entity target				= new EntityImpl(target_uri);
					target.setLocal(false);			// target is a remote entity
					SessionDescription sdp = null;
					byte[] raw = res.getRawContent();
					// With no body, sdp stays null and both events are still dispatched with a
					// null session description.
					if (raw != null){
						String sdp_str = new String(raw, "UTF-8");
						sdp = SdpMessageParser.getSessionDescription(sdp_str);
					}
					// ACK Message
					EntityEvent ee = new EntityEvent(sdp, target, source);
					ee.setEventType(EntityEvent.EventType.ACK);
					dispatcher.dispatchEvent(ee);
					
					// Answer Message
					EntityEvent eee = new EntityEvent(sdp, source, target);
					eee.setEventType(EntityEvent.EventType.ANSWER);
					dispatcher.dispatchEvent(eee);
					
					
				} else if (cseq.getMethod().equals("NOTIFY")) {
					core.refresh(evt.getDialog());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * Process an error response.
	 * @param evt
	 */
	public void doErrorResponse(ResponseEvent evt)
	{
		
		System.err.println(evt.getResponse().toString());

		ClientTransaction ct = evt.getClientTransaction();
		
		if (ct == null)
		{
			return;
		}
		
		Response res = evt.getResponse();
		
		if (res.getStatusCode() == Response.REQUEST_TERMINATED)
		{
			ct = null;
		}
		
			
	}
	
	/**
	 * Maps a status code to its class.
	 * 1xx: Information notice
	 * 2xx: SUCCESS
	 * 3xx: Redirection
	 * 4xx: Client Error
	 * 5xx: Server Error
	 * 6xx: Global Error
	 */
	private StatusCode getStatusCode(int code){
		// The class comes from the first character of the decimal text; for example, 486 becomes
		// "486", which starts with "4", so it is CODE4xx; -1 starts with "-" and throws.
		String c = ""+code;
		if (c.indexOf("1") == 0){
			return StatusCode.CODE1xx;
		}
		else if (c.indexOf("2") == 0){
			return StatusCode.CODE2xx;
		}
		else if (c.indexOf("3") == 0){
			return StatusCode.CODE3xx;
		}
		else if (c.indexOf("4") == 0){
			return StatusCode.CODE4xx;
		}
		else if (c.indexOf("5") == 0){
			return StatusCode.CODE5xx;
		}
		else if (c.indexOf("6") == 0){
			return StatusCode.CODE6xx;
		}
		else {
			throw new IllegalAccessError("Invalid Response code!");
		}
	}
	
	enum StatusCode{
		CODE1xx,
		CODE2xx,
		CODE3xx,
		CODE4xx,
		CODE5xx,
		CODE6xx,
	}

}
