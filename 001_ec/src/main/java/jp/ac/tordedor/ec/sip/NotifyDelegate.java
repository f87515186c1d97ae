/*
 * Handles incoming NOTIFY requests. The body is parsed as entity information, wrapped as a remote
 * source entity, and delivered as a NOTIFY EntityEvent to the local entity named in To; 200 OK
 * follows. The parser, SipCore and container are taken from their singletons at construction, and
 * the core and container are static fields shared by all instances.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.ParserConfigurationException;

import jp.ac.tordedor.ec.entity.AbstractEntity;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.entity.EntityInformation;
import jp.ac.tordedor.ec.entity.EntityInformationParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

class NotifyDelegate implements MethodDelegate{
	private static Log logger = LogFactory.getLog(NotifyDelegate.class);
	private EntityInformationParser parser;
	private static SipCore core;
	private static EntityContainer container;
	public NotifyDelegate() throws ParserConfigurationException, SAXException {
		
		parser = EntityInformationParser.getInstance();
		core = SipCore.getInstance();
		container = EntityContainerImpl.getInstance();
	}
	@Override
	public boolean forward(RequestEvent evt) {
		logger.info("Notify Request from " + evt.getRequest().getRequestURI().toString());
		Request req = evt.getRequest();
		byte[] content = req.getRawContent();
		Address addr;
		try {
			FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
			addr = from.getAddress();
			
			// A NOTIFY without a body is still acknowledged with 200, but forward returns false.
			if(content == null){
				core.sendResponse(Response.OK, evt, addr.getURI().toString());
				return false;
			}
			EntityInformation data = parser.parse(content);
			// If parsing returns null, delivery is skipped, yet the request still gets 200 and
			// forward returns true.
			if(data != null){
				Entity source = new EntityImpl(data);
				ToHeader to = (ToHeader) req.getHeader(ToHeader.NAME);
				SipURI toUri = (SipURI) to.getAddress().getURI();
				Entity target = container.getEntity(toUri.toString());
				// A missing target throws into the catch below, which only logs, so no response is
				// sent and forward returns false.
				if(target == null)
					throw new NullPointerException(toUri + " is null!");
				EntityEvent e = new EntityEvent("", target, source, EntityEvent.EventType.NOTIFY);
				// AbstractEntity targets receive the event through handleEvent, and other entities
				// receive it directly through receiveNotify.
				if(target instanceof AbstractEntity)
					((AbstractEntity)target).handleEvent(e);
				else
					target.receiveNotify(e);
			}
			
			core.sendResponse(Response.OK, evt, addr.getURI().toString());
			return true;
		} catch (Exception e) {
			logger.warn("Error occures while processing PIDF :",e);
		}
		return false;
	}

}
