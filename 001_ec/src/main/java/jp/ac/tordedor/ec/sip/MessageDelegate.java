/*
 * Delivers an incoming MESSAGE to the local entity named by its To URI. A missing target gets 404
 * and false. Otherwise the body becomes a MESSAGE EntityEvent from a non-local EntityImpl built
 * from the From URI, 200 OK is sent, and the event goes to handleEvent for an AbstractEntity or to
 * receiveMessage for other entities. Unlike the BYE handler, this one sends 200 only after it has
 * found the target and decoded the body.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.SipURI;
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

/**
 * MESSAGEの本文を宛先（To）のローカルエンティティにMESSAGEイベントとして渡す．
 * 宛先が無い場合は404を返す．
 */
class MessageDelegate implements MethodDelegate {
	private static Log logger = LogFactory.getLog(MessageDelegate.class);
	/**
	 * These static fields are reassigned by each construction and shared by all instances.
	 */
	private static SipCore core;
	private static EntityContainer container;

	public MessageDelegate() {
		core = SipCore.getInstance();
		container = EntityContainerImpl.getInstance();
	}

	@Override
	public boolean forward(RequestEvent evt) {
		Request req = evt.getRequest();
		try {
			FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
			ToHeader to = (ToHeader) req.getHeader(ToHeader.NAME);
			SipURI sourceURI = (SipURI) from.getAddress().getURI();
			Entity target = container.getEntity(to.getAddress().getURI().toString());
			if (target == null) {
				// This response uses the request-only overload of sendResponse, while the 200
				// below passes the event and the sender URI.
				core.sendResponse(Response.NOT_FOUND, req);
				return false;
			}
			Entity source = new EntityImpl(sourceURI);
			source.setLocal(false);
			byte[] raw = req.getRawContent();
			// A request with no body yields "" rather than null. The body is decoded as UTF-8
			// whatever its Content-Type says.
			EntityEvent e = new EntityEvent(raw == null ? "" : new String(raw, "UTF-8"), target, source);
			e.setRequest(req);
			// The 200 goes out before the entity handles the event, so an exception thrown by the
			// handler only logs and returns false; the sender has already been told OK.
			core.sendResponse(Response.OK, evt, sourceURI.toString());
			if (target instanceof AbstractEntity) {
				((AbstractEntity) target).handleEvent(e);
			} else {
				target.receiveMessage(e);
			}
		} catch (Exception e) {
			logger.warn("Error while processing MESSAGE.", e);
			return false;
		}
		return true;
	}
}
