/*
 * Handles a NOTIFY request: parses its body as PIDF, turns the result into entities, dispatches
 * them in a NOTIFY EntityEvent to the TupleSpaceAdapter, and answers 200 OK to the From address.
 * It returns true only when that whole path completes; any exception is logged, no response is
 * sent and false is returned.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;
import javax.sip.address.Address;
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

class NotifyDelegate extends MethodDelegate {

	private static Logger logger = Logger.getLogger(NotifyDelegate.class);
	private PIDFParser parser;

	public NotifyDelegate() throws ParserConfigurationException, SAXException {
		super();
		parser = PIDFParserImpl.getInatance();
		// Reconfigures log4j from Main.log4j_properties each time an instance is built.
		PropertyConfigurator.configure(Main.log4j_properties);
		dispatcher = TupleSpaceAdapter.getInstance();
		core = SipCore.getInstance();
	}

	@Override
	public boolean forward(RequestEvent evt) {

		Request req = evt.getRequest();
		byte[] content = req.getRawContent();
		try {
			FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
			Address addr = from.getAddress();

			// A body-less NOTIFY is still answered 200 OK but reported as not forwarded.
			if (content == null) {
				core.sendResponse(Response.OK, evt, addr.getURI().toString());
				return false;
			}

			PIDFData data = parser.parse(content);
			Entity[] entities = makeEntitiesFromPIDF(data);

			// A null entity array skips the dispatch, yet the request is still answered OK.
			if (entities != null) {
				EntityEvent ee = new EntityEvent(entities);
				ee.setEventType(EntityEvent.EventType.NOTIFY);
				dispatcher.dispatchEvent(ee);
			}

			core.sendResponse(Response.OK, evt, addr.getURI().toString());
			return true;
		} catch (Exception e) {
			logger.warn("Error occures while processing PIDF :", e);
		}
		return false;
	}

}
