/*
 * Parses PIDF bytes into PIDFData through one shared DOM builder. The root's entity attribute
 * becomes the presentity URI, and each tuple element becomes a Tuple whose known children fill its
 * fields. makeEntityContainerFromPIDF then turns that presentity into a remote container. URIs are
 * built through SipCore, so it must be initialised before parse is called.
 */
package jp.ac.tordedor.ec.sip.pidf;

import java.io.ByteArrayInputStream;

import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.sip.SipCore;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the PIDF documents that {@link PIDFData#toString()} writes.
 * Elements of a tuple other than status, contact, note and timestamp are
 * read as its extensions (such as "type" and "name").
 */
public class PIDFParserImpl implements PIDFParser {

	private static PIDFParserImpl instance;

	/**
	 * A DocumentBuilder is not thread-safe, so every parse locks on it.
	 */
	private final DocumentBuilder builder;

	private PIDFParserImpl() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// no DOCTYPE, hence no external entities: PIDFData writes none
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		builder = factory.newDocumentBuilder();
	}

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public static synchronized PIDFParser getInatance()
			throws ParserConfigurationException, SAXException {
		if (instance == null) {
			instance = new PIDFParserImpl();
		}
		return instance;
	}

	public PIDFData parse(byte[] pidf) throws Exception {
		Document doc;
		synchronized (builder) {
			doc = builder.parse(new ByteArrayInputStream(pidf));
		}
		SipCore core = SipCore.getInstance();
		PIDFData data = new PIDFData(core.createURI(doc.getDocumentElement()
				.getAttribute("entity")));
		// Tuples are matched by tag name at any depth and read in document order.
		NodeList tuples = doc.getElementsByTagName("tuple");
		for (int i = 0; i < tuples.getLength(); i++) {
			Element element = (Element) tuples.item(i);
			Tuple tuple = new Tuple();
			tuple.id = element.getAttribute("id");
			// Only the direct child elements of a tuple are read; text and whitespace nodes are
			// skipped.
			for (Node n = element.getFirstChild(); n != null; n = n
					.getNextSibling()) {
				if (!(n instanceof Element)) {
					continue;
				}
				Element child = (Element) n;
				String name = child.getTagName();
				String text = child.getTextContent().trim();
				if (name.equals("status")) {
					// Only "closed" in any case gives CLOSE; "Closed" gives CLOSE, while "busy" or
					// an empty status gives OPEN.
					tuple.status.basic = text.equalsIgnoreCase("closed") ? Tuple.Basic.CLOSE
							: Tuple.Basic.OPEN;
				} else if (name.equals("contact")) {
					tuple.contact = core.createURI(text);
					// A non-numeric priority throws NumberFormatException out of parse.
					if (child.hasAttribute("priority")) {
						tuple.setPriority(Float.parseFloat(child
								.getAttribute("priority")));
					}
				} else if (name.equals("note")) {
					tuple.addNote(text);
				} else if (name.equals("timestamp")) {
					tuple.timestamp = text;
				} else {
					// Extension values are always stored as trimmed strings, whatever type they
					// were written from.
					tuple.putExtension(name, text);
				}
			}
			data.addTuple(tuple);
		}
		return data;
	}

	/**
	 * @return the presentity as a remote container named by its URI's user
	 */
	public EntityContainer makeEntityContainerFromPIDF(PIDFData pidf) {
		URI uri = pidf.getURI();
		EntityContainer con = new EntityContainerImpl(
				uri.isSipURI() ? ((SipURI) uri).getUser() : uri.toString());
		con.setURI(uri);
		con.setLocal(false);
		return con;
	}
}
