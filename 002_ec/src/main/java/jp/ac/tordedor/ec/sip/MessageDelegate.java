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
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.pidf.PIDFParser;
import jp.ac.tordedor.ec.sip.pidf.PIDFParserImpl;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Handles MESSAGE: a text/plain message is dispatched to its local target
 * (the container, or one of its entities); a PIDF document, forwarded over a
 * subscription, is dispatched as NOTIFY like {@link NotifyDelegate} does.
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
				e = new EntityEvent(makeEntitiesFromPIDF(parser.parse(content)));
			} else if (type == null || type.getContentType().equals("text")) {
				// the target stands for the local entity: it equals it by URI
				Entity target = new EntityImpl((SipURI) req.getRequestURI());
				Entity source = new EntityImpl((SipURI) from.getAddress()
						.getURI());
				source.setLocal(false);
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
}
