/*
 * Keeps each line's text after 14 characters as the reading; 14 or fewer characters give null.
 */
package jp.ac.tordedor.ec.serial;

public class TemperatureParser implements SerialInputParser {

	static int num = 0;
	
	public MoxaSensorData parse(String str) {
		if (str.length() <= 14) return null;
		String sub = str.substring(14);
		MoxaSensorData data = new MoxaSensorData(1,++num,0,1,sub,0);
		return  data;
	}

}
