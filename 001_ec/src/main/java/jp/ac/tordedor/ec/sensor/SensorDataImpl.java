package jp.ac.tordedor.ec.sensor;

import jp.ac.tordedor.ec.Location;

/**
 * Sensor data held by an entity: what is measured, its unit, type and latest
 * value, where and by which device, and how long a value stays valid.
 * {@link #toXML(String)} writes the element that {@link SensorDataParserImpl} reads:
 * <pre>
 * &lt;sensor name="temp1" dataName="temperature" dataType="Double" measure="celsius" ttl="60000"&gt;
 * 	&lt;data&gt;23.5&lt;/data&gt;
 * 	&lt;location name="room101" latitude="35.0" longitude="135.0"/&gt;
 * 	&lt;device /&gt;
 * &lt;/sensor&gt;
 * </pre>
 * Attributes and elements whose value is null are left out.
 */
public class SensorDataImpl implements SensorData {

	private String name;

	private long TTL;

	private Location location;

	private Device device;

	private DataType dataType = DataType.String;

	private String measure;

	private String dataName;

	private String data;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getTTL() {
		return TTL;
	}

	public void setTTL(long TTL) {
		this.TTL = TTL;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType type) {
		this.dataType = type;
	}

	public String getMeasure() {
		return measure;
	}

	public void setMeasure(String measure) {
		this.measure = measure;
	}

	public String getDataName() {
		return dataName;
	}

	public void setDataName(String dataName) {
		this.dataName = dataName;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * @return the value as an Integer, Float, Double or String, following the
	 *         data type; null when no value is set
	 */
	public Object getData() {
		if (data == null) {
			return null;
		}
		switch (dataType) {
		case Integer:
			return java.lang.Integer.valueOf(data.trim());
		case Float:
			return java.lang.Float.valueOf(data.trim());
		case Double:
			return java.lang.Double.valueOf(data.trim());
		default:
			return data;
		}
	}

	public CharSequence toXML() {
		return toXML("");
	}

	public CharSequence toXML(final String lead) {
		StringBuilder xml = new StringBuilder(lead).append("<sensor");
		attribute(xml, "name", name);
		attribute(xml, "dataName", dataName);
		attribute(xml, "dataType", dataType);
		attribute(xml, "measure", measure);
		attribute(xml, "ttl", TTL);
		xml.append(">\r\n");
		if (data != null) {
			xml.append(lead).append("\t<data>").append(escape(data)).append("</data>\r\n");
		}
		if (location != null) {
			xml.append(lead).append("\t<location");
			attribute(xml, "name", location.getName());
			attribute(xml, "latitude", location.getLatitude());
			attribute(xml, "longitude", location.getLongitude());
			xml.append("/>\r\n");
		}
		if (device != null) {
			xml.append(device.toXML(lead + "\t"));
		}
		return xml.append(lead).append("</sensor>\r\n");
	}

	private static void attribute(StringBuilder xml, String name, Object value) {
		if (value != null) {
			xml.append(' ').append(name).append("=\"").append(escape(value.toString())).append('"');
		}
	}

	/**
	 * @return text with the XML special characters written as entities
	 */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;");
	}
}
