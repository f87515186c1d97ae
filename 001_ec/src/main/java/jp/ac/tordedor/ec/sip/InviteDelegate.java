/*
 * Handles incoming INVITEs. It checks that any body is SDP, looks up the local entity named in To,
 * replies 100 Trying, and passes that entity an EntityEvent carrying the offer and the request.
 * The entity answers later through the inner Callback, which sends the SDP answer as the response.
 * SipCore and the entity container are static fields that every constructor reassigns from their
 * singletons.
 */
package jp.ac.tordedor.ec.sip;

import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.header.ContentTypeHeader;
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

class InviteDelegate implements MethodDelegate {
	private static Log logger = LogFactory.getLog(InviteDelegate.class);
	private static SipCore core;
	private static SdpFactory factory = SdpFactory.getInstance();;
	private static EntityContainer container;
	private Callback callback = new Callback();

	public InviteDelegate() {
		core = SipCore.getInstance();
		container = EntityContainerImpl.getInstance();
	}

	@Override
	public boolean forward(RequestEvent evt) {
		Request req = evt.getRequest();
		ContentTypeHeader type = (ContentTypeHeader) req
				.getHeader(ContentTypeHeader.NAME);
		FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
		
		
		// Only a Content-Type that is present and not application/sdp is rejected. An INVITE with
		// no Content-Type passes, and a rejected one gets no response from this method.
		if (type != null && (!type.getContentType().equals("application")
				|| !type.getContentSubType().equals("sdp"))) {
			logger.warn("Unsuported Content-Type: +" 
							+ type.toString());
			return false;
		}
		try {
			byte[] raw = req.getRawContent();
			// An event that already carries a server transaction is answered with 500 and is not
			// processed further.
			if(isMidRequest(evt)){
				core.sendResponse(Response.SERVER_INTERNAL_ERROR, evt,
						from.getAddress().getURI().toString());
				return false;
			}
			SessionDescription sdp = null;
			if(raw != null){
				String sdp_str = new String(raw, "UTF-8");		
				sdp = factory.createSessionDescription(sdp_str);
			}
			ToHeader to = (ToHeader) req.getHeader(ToHeader.NAME);
			SipURI targetURI = (SipURI) to.getAddress().getURI();
			SipURI sourceURI = (SipURI) from.getAddress().getURI();
			// The target is looked up by the string form of the To URI, and an unknown target gets
			// 404.
			Entity target = container.getEntity(targetURI.toString());
			
			if(target == null){
				core.sendResponse(Response.NOT_FOUND, req);
				return false;
			}
			
			//#1. Initialization
			Entity source = new EntityImpl(sourceURI);
			source.setLocal(false);
			
			//#2. Server sends 100 Trying
			core.sendResponse(Response.TRYING, evt, sourceURI.toString());
			// sdp is still null here when the INVITE had no body.
			EntityEvent e = new EntityEvent(sdp, target, source);
			e.setRequest(req);
			((AbstractEntity)target).setCallback(callback);
			((AbstractEntity)target).handleEvent(e);
			
		} catch (Exception e) {
			logger.warn("Error while processing SDP.", e);
			// Any failure in the try block gets a 500 reply. That includes an SDP parse error and
			// a To or From URI that is not a SipURI, which throws ClassCastException.
			try {
				core.sendResponse(Response.SERVER_INTERNAL_ERROR, evt,
						from.getAddress().getURI().toString());
			} catch (Exception e1) {
				logger.warn("Cannot send a error Response.", e1);
			}
				return false;
		}
		

		return true;
	}
	
	private boolean isMidRequest(RequestEvent evt){
		ServerTransaction st = evt.getServerTransaction();
		return  (st != null);
	}

	public class Callback implements InviteCallback {

		@Override
		public void receiveAnswer(SessionDescription sdp, EntityEvent evt) {
			// The roles are swapped: the event's target, the invited entity, becomes the answer's
			// source, and the original caller becomes its target.
			Request req = evt.getRequest();
			Entity source = (Entity) evt.getTarget();
			Entity target = (Entity) evt.getSource();
			core.sendResponse(sdp, req, target.getURI(), source.getURI());
		}

	}

}
