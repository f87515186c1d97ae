/*
 * Event carrying one SensorData, fixed at construction, from its source to SerialListener
 * callbacks via serialPerformed.
 */
package jp.ac.tordedor.ec.serial;

import java.util.EventObject;

public class SerialEvent extends EventObject {

	private static final long serialVersionUID = 4801033011128136803L;

	private SerialEvent() {
		super(null);
	}

	public SerialEvent(Object source, SensorData data) {
		super(source);
		this.data = data;
	}

	public SensorData getSensorData() {
		return data;
	}

	private SensorData data;
}
