/*
 * Contract for a single sensor reading: its name, TTL, location, originating Device, value type
 * and measure, plus XML output with or without a per-line lead prefix. setData takes the value as
 * text while getData returns an Object, so each implementation decides the conversion.
 */
package jp.ac.tordedor.ec.sensor;

import jp.ac.tordedor.ec.Location;

public interface SensorData {
	public String getName();

	public void setName(String name);

	public long getTTL();

	public void setTTL(long TTL);

	public Location getLocation();

	public void setLocation(Location location);

	public Device getDevice();

	public void setDevice(Device device);

	public DataType getDataType();

	public void setDataType(DataType type);

	public String getMeasure();

	public void setMeasure(String measure);

	public String getDataName();

	public void setDataName(String dataName);

	public CharSequence toXML();

	public CharSequence toXML(final String lead);

	/**
	 * data type
	 */
	public enum DataType {
		/**
		 * The value kinds that a reading's data may hold.
		 */
		Integer, Float, Double, String;
	}

	public void setData(String data);

	public Object getData();

}
