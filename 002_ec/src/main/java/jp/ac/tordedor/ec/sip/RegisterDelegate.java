/*
 * Handles a REGISTER request: works out the expiry, asks registration for a status, answers 200 OK
 * to the Contact URI, and dispatches a REGISTER EntityEvent carrying a non-local EntityContainer
 * named and addressed after the contact. Any exception is logged and false returned.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.Address;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityEventDispatcher;

import org.apache.log4j.Logger;

class RegisterDelegate extends MethodDelegate {

	private static Logger logger = Logger.getLogger(RegisterDelegate.class);
	/**
	 * Expiry in seconds used when the request has no Expires header.
	 */
	public static int default_expires = 3600;

	public RegisterDelegate() {
		core = SipCore.getInstance();
		dispatcher = EntityEventDispatcher.getInstance();
	}

	@Override
	public boolean forward(RequestEvent evt) {

		Request req = evt.getRequest();
		try {
			ToHeader to = (ToHeader) req.getHeader(ToHeader.NAME);
			ContactHeader contact = (ContactHeader) req.getHeader(ContactHeader.NAME);
			ExpiresHeader expiresHeader = (ExpiresHeader) req.getHeader(ExpiresHeader.NAME);
			int expires = (expiresHeader != null) ? expiresHeader.getExpires() : default_expires;

			// A Contact expires parameter overrides the Expires header; e.g. Expires: 600 with
			// ;expires=60 gives 60, and a non-numeric value throws into the catch.
			if (contact.getParameter("expires") != null) {
				String t = contact.getParameter("expires");
				expires = Integer.valueOf(t);
			}

			int ret = registration(to, contact, expires);

			// Only these five codes trigger an extra response; any other code, OK included, skips
			// it.
			switch (ret) {
			case Response.UNAUTHORIZED:
			case Response.FORBIDDEN:
			case Response.NOT_FOUND:
			case Response.INTERVAL_TOO_BRIEF:
			case Response.SERVER_INTERNAL_ERROR:
				core.sendResponse(ret, req);
				break;
			default:
				break;
			}

			Address addr = contact.getAddress();
			core.sendResponse(Response.OK,evt,addr.getURI().toString());

			EntityContainer con = new EntityContainerImpl();
			con.setName(addr.getDisplayName());
			con.setURI(addr.getURI());
			con.setLocal(false);
			EntityEvent e = new EntityEvent(con);
			e.setEventType(EntityEvent.EventType.REGISTER);

			dispatcher.dispatchEvent(e);

			return true;
		} catch (Exception e) {
			logger.warn("Error occures while processing REGISTER :", e);
		}
		return false;
	}

	/**
	 * Returns Response.OK for every input without reading its arguments.
	 */
	private int registration(ToHeader to, ContactHeader contact, int expires) {
		return Response.OK;
	}

}
