package jp.ac.tordedor.ec.sensor;

import java.io.IOException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Builds SensorData either from raw XML text or from a DOM Element that has already been parsed.
 */
public interface SensorDataParser {
	/**
	 * Parse the xml string to sensor data
	 * 
	 * @param xml
	 * @return
	 * @throws SAXException
	 * @throws IOException
	 */
	public SensorData parse(String xml) throws SAXException, IOException;

	/**
	 * Parse the DOM Element to SensorData
	 * 
	 * @param data
	 * @return
	 */
	public SensorData parse(Element data);
}
