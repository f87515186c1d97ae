package jp.ac.tordedor.ec.sensor;

/**
 * A named data source. toXML adds lead before each line of its output.
 */
public interface Device {
	/**
	 * The data name of Device
	 * @return
	 */
	public String getName();
	/**
	 * Set the data name of the device
	 * @param the data name of the device
	 */
	public void setName(String name);

	/**
	 * 
	 * @param lead	text for prefixing before each line 
	 * @return
	 */
	public String toXML(String lead);

}
