package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.SipURI;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;

import net.sourceforge.jsdp.SdpMessageParser;
import net.sourceforge.jsdp.SessionDescription;

import org.apache.log4j.Logger;

/**
 * Handles INVITE: answers 100 Trying and dispatches the offered SDP as an
 * OFFER to the local target. The target's answer comes back as an ANSWER
 * event, which {@link SipCore} sends as 200 OK over the stored dialog.
 */
public class InviteDelegate extends MethodDelegate {

	private static Logger logger = Logger.getLogger(InviteDelegate.class);

	public InviteDelegate() {
		core = SipCore.getInstance();
		dispatcher = TupleSpaceAdapter.getInstance();
	}

	@Override
	public boolean forward(RequestEvent evt) {
		Request req = evt.getRequest();
		ContentTypeHeader type = (ContentTypeHeader) req
				.getHeader(ContentTypeHeader.NAME);
		try {
			if (type == null || !type.getContentType().equals("application")
					|| !type.getContentSubType().equals("sdp")) {
				logger.warn("Unsupported Content-Type: " + type);
				core.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, req);
				return false;
			}
			SessionDescription sdp;
			try {
				sdp = SdpMessageParser.getSessionDescription(new String(req
						.getRawContent(), "UTF-8"));
			} catch (IllegalArgumentException e) {
				logger.warn("Bad SDP.", e);
				core.sendResponse(Response.NOT_ACCEPTABLE_HERE, req);
				return false;
			}
			ToHeader to = (ToHeader) req.getHeader(ToHeader.NAME);
			FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
			// the target stands for the local entity: it equals it by URI
			Entity target = new EntityImpl((SipURI) to.getAddress().getURI());
			Entity source = new EntityImpl((SipURI) from.getAddress().getURI());
			source.setLocal(false);

			core.sendResponse(Response.TRYING, evt, source.getURI().toString());
			EntityEvent e = new EntityEvent(sdp, target, source);
			e.setRequest(req);
			dispatcher.dispatchEvent(e);
			return true;
		} catch (Exception e) {
			logger.warn("Error while processing INVITE.", e);
		}
		return false;
	}
}
