package jp.ac.tordedor.ec.serial;

/**
 * A null result makes SerialManager skip the line without dispatching an event.
 */
public interface SerialInputParser {

	/**
	 * parse input string and return the sensor data it contains.
	 * 
	 * @param input
	 *            a input String given from serial device.
	 * @return returns an object implements SensorData. If the input value is
	 *         corrupted, then this method return null.
	 */
	public SensorData parse(String input);

}
