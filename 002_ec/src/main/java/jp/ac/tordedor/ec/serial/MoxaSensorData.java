package jp.ac.tordedor.ec.serial;

/**
 * One reading of a Moxa T/X series sensor, as relayed over its radio network.
 */
public class MoxaSensorData implements SensorData {

	private final int sensorType;

	private final int seqNumber;

	private final int srcAddr;

	private final int srcPanId;

	private final String sensorValue;

	private final int rssi;

	/** Row id in the database's sensor table, 0 while not stored */
	private int id;

	/**
	 * @param sensorType device type, one of {@link MoxaDeviceType}
	 * @param seqNumber sequence number of the reading
	 * @param srcAddr address of the sending node
	 * @param srcPanId PAN id of the sending node
	 * @param sensorValue the value read
	 * @param rssi received signal strength
	 */
	public MoxaSensorData(int sensorType, int seqNumber, int srcAddr,
			int srcPanId, String sensorValue, int rssi) {
		this.sensorType = sensorType;
		this.seqNumber = seqNumber;
		this.srcAddr = srcAddr;
		this.srcPanId = srcPanId;
		this.sensorValue = sensorValue;
		this.rssi = rssi;
	}

	public int getSensorType() {
		return sensorType;
	}

	public int getRssi() {
		return rssi;
	}

	public String getSensorValue() {
		return sensorValue;
	}

	public int getSeqNumber() {
		return seqNumber;
	}

	public int getSrcAddr() {
		return srcAddr;
	}

	public int getSrcPanId() {
		return srcPanId;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return MoxaDeviceType.getSensorTypeString(sensorType) + " value="
				+ sensorValue + " seq=" + seqNumber + " src=" + srcAddr
				+ " pan=" + srcPanId + " rssi=" + rssi;
	}
}
