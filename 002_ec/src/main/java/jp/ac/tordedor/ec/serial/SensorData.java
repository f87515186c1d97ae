/*
 * Contract for one sensor reading; setId lets storage attach the id it assigned.
 */
package jp.ac.tordedor.ec.serial;

public interface SensorData {

	public String toString();

	public int getSensorType();

	public int getRssi();

	public String getSensorValue();

	public int getSeqNumber();

	public int getSrcAddr();

	public int getSrcPanId();

	public void setId(int id);
	
	public int getId();
}
