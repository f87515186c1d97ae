/*
 * Handles a SIP SUBSCRIBE request. It first checks the Event and Expires headers and answers
 * BAD_EVENT or INTERVAL_TOO_BRIEF when they fail. It then parses the PIDF body into entities,
 * building a body from the From URI when none is sent, and replies OK. An Expires of 0 stops
 * notification for that URI; otherwise a SUBSCRIBE EntityEvent goes to the dispatcher. The core
 * and dispatcher fields come from MethodDelegate and are set in the constructor.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.URI;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.ParserConfigurationException;

import jp.ac.tordedor.ec.Main;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.sip.pidf.PIDFData;
import jp.ac.tordedor.ec.sip.pidf.PIDFParser;
import jp.ac.tordedor.ec.sip.pidf.PIDFParserImpl;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.xml.sax.SAXException;

/**
 * Forwards PIDF subscriptions, converts them to {@linkplain EntityEvent} and dispatches it.
 */
class SubscribeDelegate extends MethodDelegate {

	/**
	 * This is the lowest nonzero expiry in seconds that is accepted. Zero is still allowed because
	 * it means unsubscribe.
	 */
	public static int minExpires = 60;
	/**
	 * These are the Event packages accepted; only "presence" passes checkEventHeader.
	 */
	private static final String[] acceptPackages = {"presence"};
	
	private static Logger logger = Logger.getLogger(SubscribeDelegate.class);
	private PIDFParser parser;
	
	/**
	 * Constructs an instance of {@linkplain SubscribeDelegate}.
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public SubscribeDelegate() throws ParserConfigurationException, SAXException {
		parser = PIDFParserImpl.getInatance();
		core = SipCore.getInstance();
		PropertyConfigurator.configure(Main.log4j_properties);
		dispatcher = TupleSpaceAdapter.getInstance();
	}

	/**
	 * Forward subscribe.
	 * @param evt
	 * @return
	 */
	@Override
	public boolean forward(RequestEvent evt) {
		Request req = evt.getRequest();
		try {
			// check event
			EventHeader event = (EventHeader) req.getHeader(EventHeader.NAME);
			// A request without an Event header makes checkEventHeader throw. The catch below logs
			// it and returns false without sending any response.
			if(!checkEventHeader(event)){
				logger.warn("Bad event.");
				core.sendResponse(Response.BAD_EVENT, req);
				return false;
			}
			// check expire
			ExpiresHeader expires = (ExpiresHeader)req.getHeader(ExpiresHeader.NAME);
			if(!checkExpiresHeader(expires)){
				logger.warn("Interval is too brief.");
				core.sendResponse(Response.INTERVAL_TOO_BRIEF, req);
				return false;
			}
			
		} catch (Exception e1) {
			logger.warn("Error while send a response.",e1);
			return false;
		}
		// Because && binds tighter than ||, the test below passes when there is no body, or when
		// the Content-Type is application/pidf+xml. The type is read only in the second case.
		ContentTypeHeader type = (ContentTypeHeader)req.getHeader(ContentTypeHeader.NAME);

		// check application/pidf+xml (a SUBSCRIBE without a body has no Content-Type)
		if (req.getRawContent() == null || type.getContentType().equals("application")
				&&type.getContentSubType().equals("pidf+xml")) {
			byte[] content = req.getRawContent();
			if(content == null){
				// no body: the subscriber (From) presents no entities
				content = new PIDFData(((FromHeader) req.getHeader(FromHeader.NAME))
						.getAddress().getURI()).toString().getBytes();
			}
			try {
				//parse payload
				PIDFData data = parser.parse(content);
				//check URI
				URI uri = data.getURI();
				// Only SIP URIs are processed. Any other URI type returns false, and no response
				// is sent.
				if(uri.isSipURI()){
					Entity[] entities = makeEntitiesFromPIDF(data);
					// create event
					EntityEvent ee = new EntityEvent(entities);
					ee.setEventType(EntityEvent.EventType.SUBSCRIBE);
					// The event carries the PIDF text, decoded as UTF-8; for a bodyless request
					// this is the text built from the From URI.
					ee.setMessage(new String(content,"UTF-8"));
					// send OK response
					core.sendResponse(Response.OK, evt,uri.toString());
					// an unsubscribe (Expires 0) ends the subscription
					if (req.getExpires() != null && req.getExpires().getExpires() == 0) {
						// The OK has already been sent at this point. An unsubscribe only stops
						// notifications, and no event is dispatched.
						core.stopNotify(uri.toString());
						return true;
					}
					//forward subscribe event
					dispatcher.dispatchEvent(ee);
					return true;
				}else{
					logger.warn("Unsupported URI type :" + uri.toString());
					return false;
				}
			} catch (Exception e) {
				logger.warn("Error occures while processing PIDF :" ,e);
				return false;
			}
		} else {
			logger.warn("Invalid ContentType: "+type.toString());
			return false;
		}
	}

	private boolean checkExpiresHeader(ExpiresHeader expires) {
		// none given: SipCore answers with its default
		int expire = (expires != null) ? expires.getExpires() : SipCore.DEFAULT_EXPIRES;
		// For example, Expires 30 fails because 30 < 60 and it is not 0, while 0 and 3600 pass. A
		// missing header is judged by SipCore.DEFAULT_EXPIRES.
		return (expire >= minExpires || expire == 0) ? true :false;
	}

	private boolean checkEventHeader(EventHeader header) {
		String type = header.getEventType();
		// The match is exact and case-sensitive, so "Presence" is rejected.
		for(String pkg : acceptPackages){
			if(pkg.equals(type)) return true;
		}
		return false;
	}
}
