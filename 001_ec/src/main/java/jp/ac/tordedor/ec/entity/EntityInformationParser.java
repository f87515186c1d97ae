/*
 * Reads an entity description in XML back into an EntityInformation. parse(String) encodes the
 * text as UTF-8 and passes it to parse(byte[]). That method builds a DOM, takes the first uri,
 * serviceType and description texts, and turns each sensor element into SensorData through one
 * shared SensorDataParserImpl. The DocumentBuilder is created on the first parse and reused, so
 * every use of it goes through the synchronized parse(byte[]).
 */
package jp.ac.tordedor.ec.entity;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.ac.tordedor.ec.sensor.SensorData;
import jp.ac.tordedor.ec.sensor.SensorDataParser;
import jp.ac.tordedor.ec.sensor.SensorDataParserImpl;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

/**
 * {@link EntityInformation#toXML()}の文書を読み戻す．
 * インスタンスは一つで，複数のスレッドから使える．
 */
public class EntityInformationParser {

	private static EntityInformationParser instance = new EntityInformationParser();

	private static SensorDataParser sensorParser = new SensorDataParserImpl();

	/**
	 * Guarded by the lock of the single instance, because a DocumentBuilder is not safe to share
	 * between threads.
	 */
	private DocumentBuilder builder;

	private EntityInformationParser() {
	}

	public static EntityInformationParser getInstance() {
		return instance;
	}

	public EntityInformation parse(String xml) throws Exception {
		return parse(xml.getBytes("UTF-8"));
	}

	/**
	 * @param xml XML文書（UTF-8）
	 * @return エンティティの記述
	 * @throws Exception XMLとして読めない場合
	 */
	public synchronized EntityInformation parse(byte[] xml) throws Exception {
		// If building fails, the ParserConfigurationException propagates and the next call tries
		// again.
		if (builder == null) {
			builder = newBuilder();
		}
		// The DefaultHandler error handler ignores warnings and recoverable errors but rethrows
		// fatal ones, so malformed XML ends parse with a SAXException.
		Element root = builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		List<SensorData> sensors = sensors(root);
		// A missing uri, serviceType or description element leaves that field null; sensors keep
		// document order.
		return new EntityInformation(text(root, "uri"), text(root, "serviceType"),
				text(root, "description"), sensors.toArray(new SensorData[sensors.size()]));
	}

	/** 構文エラーを標準エラー出力に書かず，例外として投げるビルダ．外部のDTDと実体は読まない */
	static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		builder.setErrorHandler(new DefaultHandler());
		return builder;
	}

	/**
	 * @return 最初のtag要素の文字列，無い場合はnull
	 */
	static String text(Element element, String tag) {
		// getElementsByTagName searches all descendants in document order, so the first match may
		// sit inside a nested element.
		NodeList list = element.getElementsByTagName(tag);
		return list.getLength() == 0 ? null : list.item(0).getTextContent();
	}

	/**
	 * @return sensor要素から作ったセンサデータ
	 */
	static List<SensorData> sensors(Element element) {
		List<SensorData> sensors = new ArrayList<SensorData>();
		// Any exception from the sensor parser, such as an unknown dataType, propagates out of
		// parse; no sensor elements give an empty array.
		NodeList list = element.getElementsByTagName("sensor");
		for (int i = 0; i < list.getLength(); i++) {
			sensors.add(sensorParser.parse((Element) list.item(i)));
		}
		return sensors;
	}
}
