/*
 * Turns a sensor element into a SensorDataImpl. parse(String) builds a DOM with external DTDs and
 * entities turned off and passes the root element to parse(Element). parse(Element) copies the
 * sensor's attributes, then walks its direct children for data, location and device.
 */
package jp.ac.tordedor.ec.sensor;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.ac.tordedor.ec.Location;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads the <code>&lt;sensor&gt;</code> element written by
 * {@link SensorDataImpl#toXML(String)} back into a {@link SensorDataImpl}.
 */
public class SensorDataParserImpl implements SensorDataParser {

	public SensorData parse(String xml) throws SAXException, IOException {
		try {
			// no external DTD or entity is read
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// A new factory and builder on each call, so calls on different threads share no
			// parser state.
			return parse(factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement());
		} catch (ParserConfigurationException e) {
			// A configuration failure, such as a factory that rejects a feature, is wrapped so
			// callers see only SAX and IO exceptions.
			throw new SAXException(e);
		}
	}

	public SensorData parse(Element data) {
		SensorData sensor = new SensorDataImpl();
		sensor.setName(attribute(data, "name"));
		sensor.setDataName(attribute(data, "dataName"));
		sensor.setMeasure(attribute(data, "measure"));
		if (data.hasAttribute("dataType")) {
			// The value must be the exact name of a DataType constant, or valueOf throws
			// IllegalArgumentException; when it is absent, the SensorDataImpl default stays.
			sensor.setDataType(SensorData.DataType.valueOf(data.getAttribute("dataType")));
		}
		if (data.hasAttribute("ttl")) {
			// Must be a decimal long, or NumberFormatException is thrown; when absent, the TTL
			// stays 0.
			sensor.setTTL(Long.parseLong(data.getAttribute("ttl")));
		}
		// Only direct children are read, and whitespace text nodes are skipped; a repeated data,
		// location or device element overwrites the earlier one.
		NodeList children = data.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (!(node instanceof Element)) {
				continue;
			}
			Element child = (Element) node;
			if (child.getTagName().equals("data")) {
				// The text is kept untrimmed; getData trims it only for the numeric types.
				sensor.setData(child.getTextContent());
			} else if (child.getTagName().equals("location")) {
				sensor.setLocation(new Location(attribute(child, "name"),
						attribute(child, "latitude"), attribute(child, "longitude")));
			} else if (child.getTagName().equals("device")) {
				Device device = new DeviceImpl();
				// Only the device's name attribute is read.
				device.setName(attribute(child, "name"));
				sensor.setDevice(device);
			}
		}
		return sensor;
	}

	private static String attribute(Element element, String name) {
		// The hasAttribute check gives null for an absent attribute instead of getAttribute's
		// empty string, matching toXML, which leaves null attributes out.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
