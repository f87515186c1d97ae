/*
 * Minimal Device that stores only a data name via getName/setName; toXML writes an empty device
 * element after the given lead prefix.
 */
package jp.ac.tordedor.ec.sensor;

public class DeviceImpl implements Device {
	String id;
	String dataName;
	String dataType;
	String measure;
	
	@Override
	public String getName() {
		return dataName;
	}

	@Override
	public void setName(String name) {
		this.dataName = name;
	}

	@Override
	public String toXML(String lead) {
		return lead + "<device />\r\n";
	}
	
}
