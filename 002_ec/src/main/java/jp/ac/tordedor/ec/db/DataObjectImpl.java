package jp.ac.tordedor.ec.db;

import java.sql.Timestamp;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityType;
import jp.ac.tordedor.ec.serial.SensorData;

/**
 * One message event to be stored: its text, source, target and place.
 */
public class DataObjectImpl implements DataObject {

	private final EntityType type;

	private final String otherData;

	private final Entity source;

	private final Entity target;

	private final Location location;

	private final Timestamp time = new Timestamp(System.currentTimeMillis());

	/**
	 * @param type kind of the data (the source's entity type)
	 * @param otherData the message text
	 * @param source the entity that sent it
	 * @param target where it was sent
	 * @param location where the source is, may be null
	 */
	public DataObjectImpl(EntityType type, String otherData, Entity source,
			Entity target, Location location) {
		this.type = type;
		this.otherData = otherData;
		this.source = source;
		this.target = target;
		this.location = location;
	}

	public EntityType getDataType() {
		return type;
	}

	/**
	 * @return null: a message event carries no sensor reading
	 */
	public SensorData getSensorData() {
		return null;
	}

	public String getOtherData() {
		return otherData;
	}

	public Entity getEventSource() {
		return source;
	}

	public Entity getEventTarget() {
		return target;
	}

	public Timestamp getTimeStamp() {
		return time;
	}

	public Location getLocation() {
		return location;
	}
}
