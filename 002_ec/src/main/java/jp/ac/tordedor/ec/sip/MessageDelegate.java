package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.SipURI;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.ParserConfigurationException;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.pidf.PIDFParser;
import jp.ac.tordedor.ec.sip.pidf.PIDFParserImpl;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Handles MESSAGE: a text/plain message is dispatched to its local target
 * (the container, or one of its entities); a PIDF document, forwarded over a
 * subscription, is dispatched as ADD of the entities it lists.
 */
class MessageDelegate extends MethodDelegate {

	private static Logger logger = Logger.getLogger(MessageDelegate.class);

	private PIDFParser parser;

	public MessageDelegate() throws ParserConfigurationException, SAXException {
		parser = PIDFParserImpl.getInatance();
		core = SipCore.getInstance();
		dispatcher = TupleSpaceAdapter.getInstance();
	}

	@Override
	public boolean forward(RequestEvent evt) {
		Request req = evt.getRequest();
		ContentTypeHeader type = (ContentTypeHeader) req
				.getHeader(ContentTypeHeader.NAME);
		FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
		String sender = from.getAddress().getURI().toString();
		try {
			byte[] content = req.getRawContent();
			EntityEvent e;
			if (type != null && type.getContentType().equals("application")
					&& type.getContentSubType().equals("pidf+xml")) {
				// new entities, passed on away from the sender (not NOTIFY:
				// that would notify the parent, which forwards it back)
				e = new EntityEvent(makeEntitiesFromPIDF(parser.parse(content)));
				e.setEventType(EntityEvent.EventType.ADD);
			} else if (type == null || type.getContentType().equals("text")) {
				// the entities the container holds under the URIs, if any
				Entity target = entity((SipURI) req.getRequestURI(), true);
				Entity source = entity((SipURI) from.getAddress().getURI(),
						false);
				e = new EntityEvent(content == null ? "" : new String(content,
						"UTF-8"), target, source);
			} else {
				logger.warn("Unsupported Content-Type: " + type);
				core.sendResponse(Response.UNSUPPORTED_MEDIA_TYPE, req);
				return false;
			}
			core.sendResponse(Response.OK, evt, sender);
			dispatcher.dispatchEvent(e);
			return true;
		} catch (Exception e) {
			logger.warn("Error while processing MESSAGE from " + sender, e);
		}
		return false;
	}

	/**
	 * The entity the container holds under the URI (the container itself
	 * included), else a new one standing for it, as local as given.
	 */
	private Entity entity(SipURI uri, boolean local) {
		EntityContainer con = core.getEntityContainer();
		Entity entity = con.getURI().toString().equals(uri.toString()) ? con
				: con.getEntity(uri.toString());
		if (entity == null) {
			entity = new EntityImpl(uri);
			entity.setLocal(local);
		}
		return entity;
	}
}
