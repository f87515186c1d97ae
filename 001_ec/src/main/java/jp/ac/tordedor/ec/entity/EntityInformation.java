/*
 * Takes a snapshot of an entity's URI, type name, description and sensors, either from a live
 * entity through the public constructor or from given values through the package-private one, and
 * writes it as XML in toXML. All fields are set only at construction, and the class has no
 * setters.
 */
package jp.ac.tordedor.ec.entity;

import jp.ac.tordedor.ec.sensor.SensorData;
import jp.ac.tordedor.ec.sensor.SensorDataImpl;

/**
 * エンティティの記述．DHTに登録する値およびNOTIFYの本文となる．
 * {@link #toXML()}の書式（説明が無い場合はdescriptionを省く）:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;entity&gt;
 * 	&lt;uri&gt;sip:TestEntity@192.168.0.5:5060&lt;/uri&gt;
 * 	&lt;serviceType&gt;SENSOR&lt;/serviceType&gt;
 * 	&lt;description&gt;説明&lt;/description&gt;
 * 	&lt;sensor ...&gt;...&lt;/sensor&gt;
 * &lt;/entity&gt;
 * </pre>
 */
public class EntityInformation {

	private String uri;

	private String serviceType;

	private String description;

	private SensorData[] sensors;

	/**
	 * エンティティの現在の状態から記述を作る
	 * @param e エンティティ
	 */
	public EntityInformation(Entity e) {
		// getURI() and getEntityType() must not return null here, or this throws
		// NullPointerException before any field is set.
		this(e.getURI().toString(), e.getEntityType().name(), e.getDescription(), e.getSensors());
	}

	EntityInformation(String uri, String serviceType, String description, SensorData[] sensors) {
		this.uri = uri;
		this.serviceType = serviceType;
		this.description = description;
		this.sensors = sensors;
	}

	/**
	 * @return エンティティのURI文字列
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * @return エンティティタイプ（EntityTypeの名前）
	 */
	public String getServiceType() {
		return serviceType;
	}

	public String getDescription() {
		return description;
	}

	public SensorData[] getSensors() {
		return sensors;
	}

	/**
	 * @return XML文書．同じ状態からは常に同じ文字列になる
	 */
	public String toXML() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<entity>\r\n");
		xml.append("\t<uri>").append(SensorDataImpl.escape(uri)).append("</uri>\r\n");
		// Unlike uri and description, serviceType is appended without escaping.
		xml.append("\t<serviceType>").append(serviceType).append("</serviceType>\r\n");
		// A null description leaves the element out entirely, while an empty string writes an
		// empty description element.
		if (description != null) {
			xml.append("\t<description>").append(SensorDataImpl.escape(description)).append("</description>\r\n");
		}
		// sensors must not be null. An empty array writes no sensor elements, and each sensor is
		// indented by one tab.
		for (SensorData sensor : sensors) {
			xml.append(sensor.toXML("\t"));
		}
		return xml.append("</entity>\r\n").toString();
	}
}
