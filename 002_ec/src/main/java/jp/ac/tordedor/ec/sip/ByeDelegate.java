/*
 * Handles a BYE request: builds Entities from the To URI as target and the From URI as source,
 * answers 200 OK to the sender, and dispatches a BYE EntityEvent through the EntityEventDispatcher
 * singleton. On any exception it tries to answer 500 Server Internal Error and returns false.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityEventDispatcher;
import jp.ac.tordedor.ec.entity.EntityImpl;

import org.apache.log4j.Logger;

class ByeDelegate extends MethodDelegate {

	private static Logger logger = Logger.getLogger(ByeDelegate.class);

	/**
	 * Static, so each new instance reassigns the same singleton for all instances.
	 */
	private static EventDispatcher dispatcher;
	private SipCore core;

	public ByeDelegate() {
		core = SipCore.getInstance();
		dispatcher = EntityEventDispatcher.getInstance();
	}

	@Override
	public boolean forward(RequestEvent evt) {

		Request req = evt.getRequest();
		FromHeader from = (FromHeader) req.getHeader("From");
		// Read before the try so the catch block can still address the error response.
		Address addr = from.getAddress();
		try {
			ToHeader to = (ToHeader) req.getHeader("To");
			// A non-SIP To URI fails this cast and leads to the 500 path.
			SipURI targetURI = (SipURI) to.getAddress().getURI();
			Entity target = new EntityImpl(targetURI);

			SipURI sourceURI = (SipURI) from.getAddress().getURI();
			Entity source = new EntityImpl(sourceURI);

			core.sendResponse(Response.OK, evt, addr.getURI().toString());
			EntityEvent ee = new EntityEvent(target,
					source, EntityEvent.EventType.BYE);
			dispatcher.dispatchEvent(ee);
			return true;

		} catch (Exception e) {
			logger.warn("Error while processing SDP.", e);
			try {
				core.sendResponse(Response.SERVER_INTERNAL_ERROR, evt, addr.getURI().toString());
			} catch (Exception e1) {
				logger.warn("Cannot send a error Response.", e1);
			}
		}
		return false;
	}
}
