package jp.ac.tordedor.ec.db;

import java.sql.Timestamp;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityType;
import jp.ac.tordedor.ec.serial.SensorData;

/**
 * One event to persist. A nonzero getSensorData().getId() links to a stored sensor row. Otherwise
 * getOtherData() must not be null, or store fails.
 */
public interface DataObject {
	/**
	 * センサデータの種類を返す
	 * @return センサデータの種類
	 */
	public EntityType getDataType();
	
	/**
	 * センサデータを返す
	 * @return センサデータ
	 */
	public SensorData getSensorData();
	
	/**
	 * 生成したセンサーデータ型以外のデータを返す
	 * @return 文字列データ
	 */
	public String getOtherData();
	
	/**
	 * センサIDを返す
	 * @return センサID
	 */
	public Entity getEventSource();
	
	/**
	 * センサーデータの送り先を返す
	 * @return 送り先
	 */
	public Entity getEventTarget();
	
	/**
	 * センサーの時間情報を返す
	 * @return 時間情報
	 */
	public Timestamp getTimeStamp();
	
	/**
	 * センサの位置情報を返す
	 * @return 位置情報
	 */
	public Location getLocation();
}
