/*
 * Stores entity events in an H2 database over JDBC and reads recent ones back. One shared instance
 * opens its connection lazily in getInstance. createNewTable builds the data, sensor, type, entity
 * and location tables, and the type table's rows become the EntityType-to-ID map that is cached in
 * types on first use. store(EntityType, SensorData, Entity) writes a sensor reading and returns
 * its ID. store(DataObject) upserts the source and target entities and the location, then writes
 * one data row in a single transaction, linking a sensor row through the sensor's getId(). getData
 * reads a source's newest data rows back as EventData.
 */
package jp.ac.tordedor.ec.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.sip.address.SipURI;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityType;
import jp.ac.tordedor.ec.serial.SensorData;

public class DatabaseConnector {
	
	//DBに接続するためのドライバクラス
	public static String driver_name = "org.h2.Driver";
	
	//DBの場所
	public static String db_location = "jdbc:h2:tcp://localhost:9092/";
	
	//DBの名前
	public static String catalog = "test";
	
	//DBに接続するためのユーザ
	public static String user = "sa";
	
	//DBに接続するためのパスワード
	public static String pass = "";

	/*************************** TABLE NAME *********************************/
	public static String top_table = "data";
	
	public static String type_table = "type";
	
	/**
	 * Sensor readings; a data-table row points at one of them through SENSOR_DATA.
	 */
	public static String data_table = "sensor";
	
	public static String entity_table = "entity";
	
	public static String location_table = "location";
	/*********************** TABLE NAME END *********************************/
	
	
	//DBCコネクション
	private Connection con;
	
	//データの種類の対応表
	private Map types;
	
	//ロガークラス
	private static Logger logger = Logger.getLogger("ECLog");
	
	//インスタンス
	private static DatabaseConnector instance = new DatabaseConnector();
	
	/**
	 * コンストラクタ
	 */
	private DatabaseConnector() {
	}
	
	/**
	 * DatabaseConnectorのインスタンスを返す
	 * @return DatabaseConnector
	 * @throws SQLException
	 */
	public static DatabaseConnector getInstance() throws SQLException {
		try {
			// Connects only on the first call; later calls reuse the connection held by the shared
			// instance.
			if (instance.con == null)
				initialize();
		} catch (ClassNotFoundException e) {
			// A missing driver class is rethrown as SQLException, so callers handle one exception
			// type; only the message is kept.
			throw new SQLException(e.getMessage());
		}
		return instance;
	}
	
	
	/**
	 * データベースとの接続を行う
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 */
	public static void initialize() throws ClassNotFoundException, SQLException {
		// Loading the driver class lets DriverManager resolve the URL below.
		Class.forName(driver_name);
		
		instance.con = DriverManager.getConnection(db_location+catalog, user, pass);
	}
	
	/**
	 * テーブルを所持しているかを返す
	 * @return トップテーブルを持っていればtrue
	 * @throws SQLException
	 */
	public boolean hasTables() throws SQLException {
		// Lists only base tables (type TABLE) across all catalogs and schemas; column 3 of each
		// metadata row is the table name.
		DatabaseMetaData meta = con.getMetaData();
		String [] target = {"TABLE"};
		ResultSet rs = meta.getTables(null, null, null, target);
		while (rs.next()) {
			String table_name = rs.getString(3);
			// Compared without case because H2 stores unquoted names in upper case, so the data
			// table is listed as DATA.
			if (table_name.equalsIgnoreCase(top_table))
				return true;
		}
		return false;
	}

	/**
	 * 新しくデータベースのテーブルを作成する
	 * @return テーブルを作成すればtrue
	 * @throws SQLException
	 */
	public boolean createNewTable() throws SQLException {
		String query = "";
		
		//データの種類が入っているテーブルと、各種別のテーブルへの検索に利用するテーブルの生成
		query = "CREATE TABLE IF NOT EXISTS " + top_table
		+ "("
		+ "ID INT AUTO_INCREMENT PRIMARY KEY,"
		+ "TYPE INT NOT NULL,"
		+ "SENSOR_DATA INT,"
		+ "OTHER_DATA VARCHAR(255),"
		+ "SOURCE INT,"
		+ "TARGET INT,"
		+ "LOCATION INT, "
		+ "TIME TIMESTAMP NOT NULL)";
		
		
		Statement stmt = con.createStatement();
		stmt.execute(query);
		
		//センサーデータに関しては別のテーブルを作成する
		query = "CREATE TABLE IF NOT EXISTS "+ data_table
		+ "("
		+ "ID INT AUTO_INCREMENT PRIMARY KEY,"
		+ " TYPE INT NOT NULL,"
		+ " VALUE REAL NOT NULL,"
		+ "SEQ INT,"
		+ "SRC_ADDR INT,"
		+ "SRC_PAN_ID INT,"
		+ "RSSI INT)";
		
		stmt.execute(query);
		
		//データの種類を管理するテーブル
		query = "CREATE TABLE IF NOT EXISTS " + type_table
		+ "("
		+ "ID INT AUTO_INCREMENT PRIMARY KEY,"
		+ "TYPE VARCHAR(20) NOT NULL)";
		
		stmt.execute(query);
		
		//データの種類をテーブルに登録
		EntityType []values = EntityType.values();
		//values();で名前を取ってくるのでtoString()でStringに変換できる
		for (EntityType type : values) {
			// The enum's toString text goes into TYPE, and getDataTypeTable maps it back with
			// EntityType.valueOf, so the two must match.
			query = "INSERT INTO " + type_table + " (TYPE) VALUES " 
			+"('"+type.toString()+"')";
			stmt.execute(query);
		}
		
		// Rows are looked up by URI in updataEntity, which also stores the SIP user part in USER.
		query = "CREATE TABLE IF NOT EXISTS " + entity_table
		+ "("
		+ "ID INT AUTO_INCREMENT PRIMARY KEY,"
		+ "NAME VARCHAR(256) NOT NULL,"
		+ "URI VARCHAR (256) NOT NULL,"
		+ "TYPE INT NOT NULL,"
		+ "USER VARCHAR(256),"
		+ "LOCATION INT)";
		
		stmt.execute(query);
		
		// Rows are matched by NAME in prepareLocation; latitude and longitude are kept as text.
		query = "CREATE TABLE IF NOT EXISTS " + location_table
		+ "("
		+ "ID INT AUTO_INCREMENT PRIMARY KEY,"
		+ "NAME VARCHAR(256) NOT NULL,"
		+ "LATITUDE VARCHAR (256),"
		+ "LONGITUDE VARCHAR (256))";
		
		stmt.execute(query);
		
		logger.info(" - Make database tables successfully.");
		
		// True is returned whenever no statement throws; a failure propagates as SQLException
		// rather than yielding false.
		return true;
	}

	/**
	 * データ構造からデータベースへの格納を行う
	 * @param type データの種類
	 * @param data センサーデータ
	 * @param source センサID
	 * @return センサーデータを登録した場合のデータID、それ以外は0
	 * @throws SQLException
	 */
	public int store(EntityType type, SensorData data, Entity source) throws SQLException {
		String query = "";
		int data_num = 0;
	
		Statement stmt = con.createStatement();
		// With null data nothing is written and 0 is returned; otherwise the type map is loaded on
		// first use.
		if (data != null) {
			/**
			 * センサーデータの登録はこれで行う
			 */
			if (types == null)
				types = getDataTypeTable();
			// commit this row at once, also after store(DataObject) turned auto-commit off
			con.setAutoCommit(true);
			query = "INSERT INTO " + data_table
			+" (TYPE, VALUE, SEQ, SRC_ADDR, SRC_PAN_ID, RSSI)" 
			+ " VALUES ("
			+types.get(type)+", "
			+data.getSensorValue()+", "
			+data.getSeqNumber()+", "
			+data.getSrcAddr()+", "
			+data.getSrcPanId()+", "
			+data.getRssi()+")";
			stmt.execute(query);
			
			query = "SELECT MAX(ID) FROM DATA"+data_table;
			// The new row's ID is read back as the highest ID in the sensor table, which relies on
			// IDs growing with each insert.
			data_num = getMaxID(data_table);
		}
		return data_num;
	}
	
	/**
	 * データをDataObjectを利用して保存を行う
	 * @param data DataObjectを継承したクラス
	 * @return データの保存が成功すれば true
	 * @throws SQLException
	 */
	public boolean store(DataObject data) throws SQLException {
		// Auto-commit is turned off so the entity, location and data writes below commit or roll
		// back together.
		if (con.getAutoCommit() == true) {
			//自動コミットを無効にする
			con.setAutoCommit(false);
		}
		// Work still pending on the shared connection is committed first, so a later rollback
		// undoes only this call's writes.
		con.commit();
		
		try {
			SensorData sensor = data.getSensorData();
			String query = "";
			int data_num = 0;
			
			// A non-zero sensor ID selects the SENSOR_DATA form of the insert; a missing sensor or
			// an ID of 0 falls back to OTHER_DATA.
			if (sensor != null)
				data_num = sensor.getId();
			
			if (types == null)
				types = getDataTypeTable();
			
			int target_num = 0;
			
			Entity source = data.getEventSource();
			// Inserts or updates the source's entity row and yields its ID.
			int source_num = updataEntity(source);
			
			// TYPE of the data row comes from the source entity's type, not from getDataType.
			int type = (Integer)types.get(source.getEntityType());
			
			// A value of 0 in LOCATION or TARGET means none was given.
			int location = 0;
			
			if (data.getLocation() != null) {
				location = prepareLocation(data.getLocation());
			}
			
			Entity target = data.getEventTarget();
			if (target != null) {
				target_num = updataEntity(target);
			}
	
			if (data_num != 0) {
				query = "INSERT INTO " + top_table
				+ " (TYPE, SENSOR_DATA, SOURCE, TARGET, LOCATION, TIME)"
				+" VALUES ("
				+type+", "
				+data_num+", "
				+source_num+", "
				+target_num+", "
				+location
				+", CURRENT_TIMESTAMP())";
				
			} else {
				if (data.getOtherData() == null) {
					// Thrown inside the try, so it is caught below: the transaction rolls back and
					// false is returned.
					throw new SQLException("There is no data.");
				}
				// OTHER_DATA is bound as a parameter, while the numeric IDs are concatenated into
				// the text.
				query = "INSERT INTO " + top_table + " (TYPE, OTHER_DATA, SOURCE, TARGET, LOCATION, TIME)" 
				+" VALUES ("
				+type+", "
				+"?, "
				+source_num+", "
				+target_num+", "
				+location+", "
				+"CURRENT_TIMESTAMP())";
			}
			
			PreparedStatement stmt = con.prepareStatement(query);
			if (data_num == 0) {
				stmt.setString(1, data.getOtherData());
			}
			stmt.execute();
			// Ends the unit of work; the connection stays in manual-commit mode until
			// store(EntityType, ...) switches it back.
			con.commit();
			stmt.close();
		} catch (SQLException e) {
			// Any SQLException, including the no-data case, is printed, and every write made in
			// this call, entity and location rows included, is rolled back.
			e.printStackTrace();
			//ロールバックする
			con.rollback();
			
			return false;
		}
		return true;
	}

	/**
	 * データの種類のテーブルを取得する
	 * @return データの種類とIDの対応表
	 * @throws SQLException
	 */
	private Map getDataTypeTable() throws SQLException {
		// Maps each EntityType to its type-table ID from column 1 and name from column 2; a name
		// that is not an enum constant makes valueOf throw IllegalArgumentException.
		Map<EntityType, Integer> map = new HashMap<EntityType, Integer>();

		String query = "SELECT * FROM TYPE";
		
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery(query);
		
		while (rs.next()) {
			Integer num = rs.getInt(1);
			String type = rs.getString(2);
			
			map.put(EntityType.valueOf(type), num);
		}
		
		stmt.close();
		
		return map;
	}
	
	/**
	 * 指定したテーブルの最大の番号のIDを取得する
	 * @param table テーブル名
	 * @return 最大の番号
	 * @throws SQLException
	 */
	private int getMaxID(String table) throws SQLException {
		String query = "SELECT MAX(ID) FROM "+table;
		Statement stmt = con.createStatement();
		ResultSet rs = stmt.executeQuery(query);

		int data_num = 0;

		// MAX over an empty table is SQL NULL, which getInt reads as 0, so an empty table yields
		// 0.
		if (rs.next()) {
			data_num = rs.getInt(1);
		}
		stmt.close();
		return data_num;
	}

	/**
	 * Entityのテーブル情報を更新する
	 * @param source 更新したいEntity
	 * @return 対象のEntityのID
	 * @throws SQLException
	 */
	private int updataEntity(Entity source) throws SQLException {
		String user = "";
		// Relies on types having been loaded; store(DataObject) fills it before calling here.
		int type = (Integer)types.get(source.getEntityType());
		
		int data_num = 0;
	
		//Source URIを取り出す
		if (source.getURI().isSipURI()) {
			SipURI sipuri = (SipURI)source.getURI();
			// USER holds the SIP URI's user part; any other URI keeps the empty string.
			user = sipuri.getUser();
		}
	
		String query = "SELECT ID FROM "+entity_table+" WHERE URI=?";
		
		PreparedStatement stmt = con.prepareStatement(query);
		stmt.setString(1, source.getURI().toString());
		ResultSet rs = stmt.executeQuery();
	
		// An existing row is updated in place and keeps its ID; LOCATION changes only when the
		// entity has a location, otherwise the old value stays.
		if (rs.next()) {	
			data_num = rs.getInt(1);
			
			//ロケーション情報があれば
			if (source.getLocation() != null) {
				//ロケーションデータが生成されていなければ生成
				int location_num = prepareLocation(source.getLocation());
				query = "UPDATE "+entity_table+" SET "
				+"URI=?, "
				+"TYPE="+type+", "
				+"USER=?, "
				+"LOCATION='"+location_num+"' "
				+"WHERE ID="+data_num;
			} else {
				query = "UPDATE "+entity_table+" SET "
				+"URI=?, "
				+"TYPE="+type+", "
				+"USER=?  "
				+"WHERE ID="+data_num;
			}

			PreparedStatement update = con.prepareStatement(query);
			update.setString(1, source.getURI().toString());
			// String.valueOf turns a null user into the text "null".
			update.setString(2, String.valueOf(user));
			update.execute();
			update.close();

		} else {
				// New rows get no LOCATION; it is set only by a later update of the same URI that
				// carries a location.
				query = "INSERT INTO "+entity_table+" (NAME, URI, TYPE, USER)" 
				+" VALUES ("
				+"?, "
				+"?, "
				+type+", "
				+ "?)";

			PreparedStatement insert = con.prepareStatement(query);
			insert.setString(1, String.valueOf(source.getFullyQualifiedName()));
			insert.setString(2, source.getURI().toString());
			insert.setString(3, String.valueOf(user));
			insert.execute();
			insert.close();
			// The new ID is read back as the table's highest ID.
			data_num = getMaxID(entity_table);
		}
		stmt.close();
		
		return data_num;
	}
	
	/**
	 * ロケーションのデータとしてデータが生成されていなければ生成して、その場所のデータ番号を返す
	 * また、既にロケーションデータがあればデータ生成はされない。
	 * @param location 対象のロケーション
	 * @return 該当するIDナンバー
	 * @throws SQLException
	 */
	private int prepareLocation(Location location) throws SQLException {
		// Locations are matched by name; an existing row has its latitude and longitude
		// overwritten with the given ones.
		String query = "SELECT * FROM "+location_table+" WHERE NAME = ?";
		
		PreparedStatement stmt = con.prepareStatement(query);
		// A null name is searched for and stored as the text "null".
		stmt.setString(1, String.valueOf(location.getName()));
		ResultSet rs = stmt.executeQuery();
		
		int num = 0;
		if (rs.next()) {
			num = rs.getInt(1);
			query = "UPDATE "+location_table+" "
			+"SET LATITUDE=?, "
			+"LONGITUDE=? "
			+"WHERE ID="+num;
			
			PreparedStatement update = con.prepareStatement(query);
			update.setString(1, String.valueOf(location.getLatitude()));
			update.setString(2, String.valueOf(location.getLongitude()));
			update.execute();
			update.close();
		} else {
			query = "INSERT INTO "+location_table+"(NAME, LATITUDE, LONGITUDE) VALUES (?, ?, ?)";

			PreparedStatement insert = con.prepareStatement(query);
			insert.setString(1, String.valueOf(location.getName()));
			insert.setString(2, String.valueOf(location.getLatitude()));
			insert.setString(3, String.valueOf(location.getLongitude()));
			insert.execute();
			insert.close();
			// Reruns the same name lookup, with its parameter still bound, to read the ID just
			// inserted.
			rs = stmt.executeQuery();
			if (rs.next()) {
				num = rs.getInt(1);
			}
		}
		return num;
	}
	
	/**
	 * Upper bound on the rows getData returns in one call, whatever num asks for.
	 */
	public static int MAX_COLUMN_REQUEST = 100;
		
	/**
	 * URIで指定した対象の最新データを最大num個取得する
	 * @param uri 対象のURI
	 * @param num 求める個数
	 * @return 取得したデータ
	 * @throws SQLException
	 */
	public EventData [] getData(String uri, int num) throws SQLException {
		String query = "SELECT * FROM ENTITY WHERE URI = ?";
		
		int id = 0;
		int count = 0;
		int location_num = 0;
		
		String name = "";
		
		Location location = null;
		
		Statement stmt = con.createStatement();
		
		//とりあえずはURIからIDを求める
		PreparedStatement select = con.prepareStatement(query);
		select.setString(1, String.valueOf(uri));
		ResultSet rs = select.executeQuery();
		
		// If several entities share the URI, the last row read wins; with none, id stays 0 and
		// name stays empty.
		while (rs.next()) {
			id = rs.getInt(1);
			name = rs.getString(2);
		}
		select.close();
		
		query = "SELECT COUNT(*) from "+top_table+" WHERE SOURCE ='"+id+"'";
		
		rs = stmt.executeQuery(query);
		
		while (rs.next()) {
			count = rs.getInt(1);
		}
		
		//一度に上限値分しかとれないようにする、また指定した以上のデータは取れないようにする
		count = count > MAX_COLUMN_REQUEST ? MAX_COLUMN_REQUEST : count;
		// count = min(rows for the source, 100, num); for example, 250 rows with num 20 give 20,
		// and 5 rows with num 20 give 5.
		count = count > num ? num : count;
		
		EventData []ret = new EventData[count];
		
		//上から数えてcount個だけとってくる
		query = "SELECT d.*, s.VALUE from "+top_table+" d LEFT JOIN "+data_table+" s ON d.SENSOR_DATA = s.ID WHERE SOURCE ='"+id+"' ORDER BY d.ID DESC";
		
		rs = stmt.executeQuery(query);
		
		int temp = 0;
		
		int prev = 0; 
		
		while (rs.next()) {
			String sensor = rs.getString(9);
			
			// In the data table's column order, column 7 is LOCATION and column 8 is TIME.
			location_num = rs.getInt(7);
			// The location is fetched again only when its ID differs from the previous row's; prev
			// starts at 0, so rows without a location keep null.
			if (prev != location_num) {
				location = location_num != 0 ? getLocation(location_num) : null;
				prev = location_num;
			}
			
			Timestamp time = rs.getTimestamp(8);
			
			EventData data = new EventData();
			
			data.name = name;
			data.date = time.toString();
			if (sensor == null) {
				// For rows without a sensor reading, OTHER_DATA (column 4) is shown as the value.
				sensor = rs.getString(4);
			}
			data.value = sensor;
			
			if (location != null) {
				data.location = location;
			}
			
			ret[temp++] = data;
			// Stops once count entries are filled, leaving older rows unread.
			if (temp == count) break;
		}
		
		return ret;
	}

	/**
	 * ロケーションIDからLocationオブジェクトを取得する
	 * @param num ID
	 * @return Locationオブジェクト
	 * @throws SQLException
	 */
	private Location getLocation(int num) throws SQLException {
		Statement stmt = con.createStatement();
	
		String query = "SELECT * FROM LOCATION WHERE ID="+num;
		ResultSet rs = stmt.executeQuery(query);
		
		Location location = null;
		
		// Columns are ID, NAME, LATITUDE and LONGITUDE; an unknown ID returns null.
		if (rs.next()) {
			String location_name = rs.getString(2);
			String latitude = rs.getString(3);
			String longitude = rs.getString(4);
			
			location = new Location(location_name, latitude, longitude);
		}
		
		return location;
	}
}
