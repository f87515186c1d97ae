/*
 * Holds one event's display fields for the XML output built from them.
 */
package jp.ac.tordedor.ec.db;

import jp.ac.tordedor.ec.Location;

public class EventData {
	
	public String date;
	
	public String value;

	public String data;
	
	public String name;
	
	public Location location;
}
