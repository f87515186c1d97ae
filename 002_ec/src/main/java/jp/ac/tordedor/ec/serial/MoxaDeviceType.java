/*
 * Assigns fixed integer codes to the sensor and actuator kinds of a device and turns a code back
 * into its constant name for display. Codes run from 0 to 17 with no gaps, and DEVICE_TYPE_SIZEOF
 * holds their count, one past the last valid code.
 */
package jp.ac.tordedor.ec.serial;

/**
 * <pre>
 * A wrapper class of a device type for T/X series of Moxa.
 * 
 * このクラスはデバイスタイプの番号を変数にして配置している．
 * 番号に対応付けられている物は以下の通り
 * 
 * DEVICE_TYPE_NULL         0
 * SENSOR_TYPE_COLOR        1
 * SENSOR_TYPE_INFRARED     2
 * SENSOR_TYPE_SGAS         3
 * SENSOR_TYPE_HUMIDITY     4
 * SENSOR_TYPE_TEMPERATURE  5
 * SENSOR_TYPE_MIC          6
 * SENSOR_TYPE_AIRPRESSURE  7
 * SENSOR_TYPE_PRESSURE     8
 * SENSOR_TYPE_ACCE         9
 * SENSOR_TYPE_GYRO        10
 * SENSOR_TYPE_BEND        11
 * SENSOR_TYPE_TOUCH       12
 * SENSOR_TYPE_PUSH        13
 * SENSOR_TYPE_SLIDER      14
 * SENSOR_TYPE_ROTATION    15
 * ACTUATOR_TYPE_LED       16
 * ACTUATOR_TYPE_LED2      17
 * DEVICE_TYPE_SIZEOF      18
 * </pre>
 */
public class MoxaDeviceType {
	/**
	 * Code 0 stands for no device; getSensorTypeString still maps it to a name, so it is a valid
	 * input there.
	 */
	public static final int DEVICE_TYPE_NULL = 0;
	public static final int SENSOR_TYPE_COLOR = 1;
	public static final int SENSOR_TYPE_INFRARED = 2;
	public static final int SENSOR_TYPE_SGAS = 3;
	public static final int SENSOR_TYPE_HUMIDITY = 4;
	public static final int SENSOR_TYPE_TEMPERATURE = 5;
	public static final int SENSOR_TYPE_MIC = 6;
	public static final int SENSOR_TYPE_AIRPRESSURE = 7;
	public static final int SENSOR_TYPE_PRESSURE = 8;
	public static final int SENSOR_TYPE_ACCE = 9;
	public static final int SENSOR_TYPE_GYRO = 10;
	public static final int SENSOR_TYPE_BEND = 11;
	public static final int SENSOR_TYPE_TOUCH = 12;
	// ↓スイッチセンサー種類
	public static final int SENSOR_TYPE_PUSH = 13;
	// ↑スイッチセンサー種類
	public static final int SENSOR_TYPE_SLIDER = 14;
	public static final int SENSOR_TYPE_ROTATION = 15;
	// ↓アクチュエータ種類
	public static final int ACTUATOR_TYPE_LED = 16;
	/**
	 * Highest valid code, 17, one less than DEVICE_TYPE_SIZEOF; a kind added here also needs a
	 * case in getSensorTypeString or it falls into the default branch.
	 */
	public static final int ACTUATOR_TYPE_LED2 = 17;
	// ↑アクチュエータ種類
	public static final int DEVICE_TYPE_SIZEOF = 18;
	
	/**
	 * Maps a code through one switch case per constant to that constant's name, e.g. 9 gives
	 * "SENSOR_TYPE_ACCE".
	 */
	public static String getSensorTypeString(int type){
		// Starts empty so any code without a case, such as DEVICE_TYPE_SIZEOF (18) or -1, returns
		// an empty string.
		String retval = "";
		
		switch ( type ) {
		case DEVICE_TYPE_NULL:
			retval = "DEVICE_TYPE_NULL";
			break;
		case SENSOR_TYPE_COLOR:
			retval = "SENSOR_TYPE_COLOR";
			break;
		case SENSOR_TYPE_INFRARED:
			retval = "SENSOR_TYPE_INFRARED";
			break;
		case SENSOR_TYPE_SGAS:
			retval = "SENSOR_TYPE_SGAS";
			break;
		case SENSOR_TYPE_HUMIDITY:
			retval = "SENSOR_TYPE_HUMIDITY";
			break;
		case SENSOR_TYPE_TEMPERATURE:
			retval = "SENSOR_TYPE_TEMPERATURE";
			break;
		case SENSOR_TYPE_MIC:
			retval = "SENSOR_TYPE_MIC";
			break;
		case SENSOR_TYPE_AIRPRESSURE:
			retval = "SENSOR_TYPE_AIRPRESSURE";
			break;
		case SENSOR_TYPE_PRESSURE:
			retval = "SENSOR_TYPE_PRESSURE";
			break;
		case SENSOR_TYPE_ACCE:
			retval = "SENSOR_TYPE_ACCE";
			break;
		case SENSOR_TYPE_GYRO:
			retval = "SENSOR_TYPE_GYRO";
			break;
		case SENSOR_TYPE_BEND:
			retval = "SENSOR_TYPE_BEND";
			break;
		case SENSOR_TYPE_TOUCH:
			retval = "SENSOR_TYPE_TOUCH";
			break;
		case SENSOR_TYPE_PUSH:
			retval = "SENSOR_TYPE_PUSH";
			break;
		case SENSOR_TYPE_SLIDER:
			retval = "SENSOR_TYPE_SLIDER";
			break;
		case SENSOR_TYPE_ROTATION:
			retval = "SENSOR_TYPE_ROTATION";
			break;
		case ACTUATOR_TYPE_LED:
			retval = "ACTUATOR_TYPE_LED";
			break;
		case ACTUATOR_TYPE_LED2:
			retval = "ACTUATOR_TYPE_LED2";
			break;
		default:
			// Unmatched codes trip this assertion only when the JVM runs with assertions enabled;
			// otherwise the method returns the empty string.
			assert false;
			break;
		}
		
		return retval;
		
	}
}
