package jp.ac.tordedor.ec.serial;

/**
 * Same contract as SerialInputParser, but the result is typed as MoxaSensorData.
 */
public interface MoxaSerialInputParser {

	/**
	 * parse input string and return the sensor data it contains.
	 * 
	 * @param input
	 *            a input String given from serial device.
	 * @return returns a MoxaSensorData. If the input value is
	 *         corrupted, then this method return null.
	 */
	public MoxaSensorData parse(String input);

}
