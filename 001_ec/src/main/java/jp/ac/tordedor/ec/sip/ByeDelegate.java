/*
 * Answers an incoming BYE with 200 OK before anything else. It then looks up the local entity
 * named by the To URI and hands it a BYE EntityEvent whose source is a non-local EntityImpl built
 * from the From URI. AbstractEntity targets get the event through handleEvent, other entities
 * through receiveBye. The method returns false when no target is found, after the 200 has already
 * been sent, or when any step throws.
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
 * BYEにダイアログ内で200を返し（ダイアログは破棄される），
 * 宛先（To）のローカルエンティティにBYEイベントを渡す．
 */
class ByeDelegate implements MethodDelegate {
	private static Log logger = LogFactory.getLog(ByeDelegate.class);
	/**
	 * These fields are static but assigned in the constructor, so every instance shares whatever
	 * core and container the last construction fetched.
	 */
	private static SipCore core;
	private static EntityContainer container;

	public ByeDelegate() {
		core = SipCore.getInstance();
		container = EntityContainerImpl.getInstance();
	}

	@Override
	public boolean forward(RequestEvent evt) {
		Request req = evt.getRequest();
		FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
		try {
			ToHeader to = (ToHeader) req.getHeader(ToHeader.NAME);
			// A From URI that is not a SipURI throws ClassCastException here, which the catch
			// turns into false before any response is sent.
			SipURI sourceURI = (SipURI) from.getAddress().getURI();
			core.sendResponse(Response.OK, evt, sourceURI.toString());
			// The key is the full To URI string, so it must equal the string the container holds
			// the entity under.
			Entity target = container.getEntity(to.getAddress().getURI().toString());
			if (target == null) {
				return false;
			}
			Entity source = new EntityImpl(sourceURI);
			source.setLocal(false);
			EntityEvent e = new EntityEvent(target, source, EntityEvent.EventType.BYE);
			// Attaching the request lets the handler read the original BYE's headers.
			e.setRequest(req);
			if (target instanceof AbstractEntity) {
				((AbstractEntity) target).handleEvent(e);
			} else {
				target.receiveBye(e);
			}
		} catch (Exception e) {
			logger.warn("Error while processing BYE.", e);
			return false;
		}
		return true;
	}
}
