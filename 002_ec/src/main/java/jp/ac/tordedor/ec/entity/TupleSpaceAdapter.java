/*
 * Keeps the latest message of each entity in memory, optionally stores each message through a
 * database connector, and passes every event on to the shared entity event dispatcher. A single
 * eagerly created instance is shared through getInstance, and the connector stays null until
 * setDatabaseConnector is called. dispatchEvent works in a fixed order: first it persists the
 * event, then it caches it, then it forwards it. Callers then read the cache with
 * getDataByXML(uri). getDataByXML(uri, num) queries stored history instead. Both reads return
 * hand-built XML fragments whose values pass through escapeXml.
 */
package jp.ac.tordedor.ec.entity;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.ac.tordedor.ec.db.DataObject;
import jp.ac.tordedor.ec.db.DataObjectImpl;
import jp.ac.tordedor.ec.db.DatabaseConnector;

/**
 * タプルスペースへのアクセスを提供するクラスです。アクセスを設定しなかった場合は、このクラスはただのイベント転送ブリッジとなります。
 * タプルスペースにアクセスするためには、setDatabaseConnector(DatabaseConnector con)メソッドを呼んで、
 * 上位にデータベースコネクタを設定する必要があります。
 */
public class TupleSpaceAdapter implements EventDispatcher {
	
	/** デフォルトのエンティティイベントディスパッチャ */
	private EventDispatcher dispatcher;
	
	/** スタティックなこのクラスのインスタンス */
	private static TupleSpaceAdapter tuple = new TupleSpaceAdapter();
	
	/** データベースコネクタ */
	private DatabaseConnector con ;
	
	/** データを保存するためのマップ */
	private Map<String, EventData> map;
	
	/**
	 * タプルスペースアダプタを構築します。
	 */
	private TupleSpaceAdapter() {
		// Keyed by the source entity's URI string and holding one EventData per key, so only the
		// most recent message of each entity is kept.
		map = new HashMap<String, EventData>();
		// The wrapped dispatcher is the EntityEventDispatcher singleton cast to EventDispatcher;
		// all listeners and all forwarded events end up there.
		dispatcher = (EventDispatcher) EntityEventDispatcher.getInstance();
	}
	
	/**
	 * 指定したイベントリスナーを登録します。
	 * @param listener	登録したいリスナー
	 */
	public void addEntityListener(EntityListener listener) {
		// Listeners are registered on the wrapped dispatcher, not on this adapter, so they see
		// every event forwarded at the end of dispatchEvent.
		dispatcher.addEntityListener(listener);
	}
	
	/**
	 * イベントを実際に発行します。
	 * @param evt	クライアント側が発行したイベント
	 */
	public void dispatchEvent(EntityEvent evt) {
		// Persistence comes first and is skipped when no connector is set. storeData catches
		// SQLException itself, so a database error never stops the caching and forwarding below.
		if (con != null) {
			if (evt.getSource() instanceof Entity) {
				if (evt.getEventType() == EntityEvent.EventType.MESSAGE) { 
					// DBにデータを保存する
					storeData(evt);
				}
			}
		}
		// Caching does not depend on the connector, so the in-memory view works without a
		// database. Only MESSAGE events with a non-null message from an Entity source are cached.
		if (evt.getMessage() != null) {
			if (evt.getSource() instanceof Entity) {
				if (evt.getEventType() == EntityEvent.EventType.MESSAGE) {
					Entity source = (Entity) evt.getSource();
					String key = source.getURI().toString();
					EventData temp = new EventData();
					temp.name = source.getName();
					temp.value = evt.getMessage();
					// An empty message is replaced by the string form of the event's session
					// description, so cached values for media events hold the SDP text.
					if (evt.getMessage().equals("")) {
						temp.value = evt.getSessionDescription().toString();
					}
					/* 日時のフォーマッティング */
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd 'at' HH:mm:ss");
					// The pattern gives year.month.day, the literal word "at", then a 24-hour
					// time, formatted in the default time zone when the message passes through
					// here.
					Date currentTime = new Date (); 
					String dateString = formatter.format(currentTime);
					temp.date = dateString;
					if (source.getLocation() != null) {
						temp.location = source.getLocation();
					}
					// put replaces any earlier entry for the same URI, so older messages from that
					// entity are dropped from the cache.
					map.put(key,temp);
				}
			}
		}
		// Forwarding happens for every event, whatever its type, source or message, and after the
		// optional store and cache steps.
		dispatcher.dispatchEvent(evt);
	}
	
	/**
	 * 指定されたリソースURIから現在のデータを取得する。リソースを指定しなかった場合は、すべてのセンサーから取得するようにする。
	 * @param uri リソースURI。指定する場合はnull以外の値を指定する。
	 * @return 指定されたxmlデータ
	 */
	public String getDataByXML(String uri) {
		String ret = "";
		/** 文字列ビルダー */
		StringBuilder builder = new StringBuilder();
		// A null uri dumps every cached entry as sibling data elements with no enclosing root, in
		// HashMap order, which is unspecified. Each data element holds exactly one value, the
		// latest message.
		if (uri == null) {
			Set<String> set = map.keySet();
			for (String key : set) {
				EventData data = map.get(key);
				builder.append("<data uri=\"" + escapeXml(key) + "\">");
				builder.append("<values>");
				String value;
				// The location, latitude and longitude attributes are written only when the cached
				// entry has a location.
				if (data.location != null)
					value = "<value name=\"" + escapeXml(data.name) + "\" time=\"" + escapeXml(data.date) + "\" location=\"" + escapeXml(data.location.getName()) +
					"\" latitude=\"" + escapeXml(data.location.getLatitude()) + "\" longitude=\"" + escapeXml(data.location.getLongitude()) + "\">" + escapeXml(data.value) + "</value>";
				else
					value = "<value name=\"" + escapeXml(data.name) + "\" time=\"" + escapeXml(data.date) + "\">" + escapeXml(data.value) + "</value>";
				builder.append(value);
				builder.append("</values>");
				builder.append("</data>");
			}
		}
		else {
			EventData data = map.get(uri);
			// A uri with no cached entry yields an empty string, not an empty data element.
			if (data != null) {
				builder.append("<data uri=\"" + escapeXml(uri) + "\">");
				builder.append("<values>");
				String value;
				if (data.location != null)
					value = "<value name=\"" + escapeXml(data.name) + "\" time=\"" + escapeXml(data.date) + "\" location=\"" + escapeXml(data.location.getName()) +
					"\" latitude=\"" + escapeXml(data.location.getLatitude()) + "\" longitude=\"" + escapeXml(data.location.getLongitude()) + "\">" + escapeXml(data.value) + "</value>";
				else
					value = "<value name=\"" + escapeXml(data.name) + "\" time=\"" + escapeXml(data.date) + "\">" + escapeXml(data.value) + "</value>";
				builder.append(value);
				builder.append("</values>");
				builder.append("</data>");
			}
		}
		ret = builder.toString();
		return ret;
	}
	
	/**
	 * 指定されたリソースURIから現在までを最大numのデータを取得する。リソースを指定しなかった場合は空文字列を返す。
	 * @param uri リソースURI。指定する場合はnull以外の値を指定する。
	 * @param num 取得するデータの最大数
	 * @return 指定されたxmlデータ
	 */
	public String getDataByXML(String uri, int num) throws SQLException {
		String ret = "";
		// Both a uri and a connector are required; otherwise the result is an empty string.
		if (uri != null && con != null) {
			/** 文字列ビルダー */
			StringBuilder builder = new StringBuilder();
			// Unlike storeData, this method lets a SQLException from the query reach the caller.
			jp.ac.tordedor.ec.db.EventData[] data = con.getData(uri, num);
			builder.append("<data uri=\"" + escapeXml(uri) + "\">");
			int count = 0;
			// An empty result still produces the wrapper, for example <data uri="x"></data>, with
			// no values element.
			if (data.length != 0) {
				builder.append("<values>");
				for (jp.ac.tordedor.ec.db.EventData d : data) {
					// The first null element ends the loop, so any entries after it are ignored.
					if (d == null) break;
					String value = "";
					// seq starts at 0 and counts only the entries actually written, in the order
					// the connector returned them.
					if (d.location != null) 
						value = "<value seq=\"" + (count++) + "\" name=\"" + escapeXml(d.name) + "\" " + "time=\"" + escapeXml(d.date) + "\" location=\"" + escapeXml(d.location.getName()) + "\" latitude=\"" + escapeXml(d.location.getLatitude()) +
						"\" longitude=\"" + escapeXml(d.location.getLongitude()) + "\">" + escapeXml(d.value) + "</value>";
					else
						value = "<value seq=\"" + (count++) + "\" name=\"" + escapeXml(d.name) + "\" time=\"" + escapeXml(d.date) + "\">" + escapeXml(d.value) + "</value>";
					builder.append(value);
				}
				builder.append("</values>");
			}
			builder.append("</data>");
			ret = builder.toString();
		}
		return ret;
	}
	
	/**
	 * このクラスのインスタンスを返します。
	 * @return タプルスペースアダプタ
	 */ 
	public static TupleSpaceAdapter getInstance() {
		return tuple;
	}
	
	/**
	 * データベースコネクタを設定します。
	 * @param con	データベースコネクタ
	 */
	public void setDatabaseConnector(DatabaseConnector con) {
		this.con = con;
	}
	
	/**
	 * イベントをタプルスペースに保存します。
	 * @param evt	保存するデータを含んでいるイベント 
	 */
	public void storeData(EntityEvent evt) {
		// With no connector set, the call is a no-op.
		if (con == null) return;
		try {
			DataObject obj;
			Entity source = (Entity) evt.getSource();
			EntityType type = source.getEntityType();
			Entity target = (Entity) evt.getTarget();
			String data = evt.getMessage();
			// A null message stores nothing. The source must be an Entity, and the source location
			// is passed as it is, even when null.
			if (data != null) {
				obj = new DataObjectImpl(type, evt.getMessage(), source, target, source.getLocation());
				con.store(obj);
			}
		} catch (SQLException e) {
			// The failure is printed and swallowed, so callers, including dispatchEvent, carry on
			// as if the store succeeded.
			e.printStackTrace();
		}
	}
	
	/**
	 * 指定したキーと値に相当するXMLを連結して返します。
	 * @param key	キー
	 * @param data	値
	 * @return	生成されたXML
	 */
	private String makeXML(String key, String data) {
		// Neither key nor data is escaped. For example, makeXML("name", "x") gives <name>x</name>.
		return "<" + key + ">" + data + "</" + key + ">";
	}
	
	/**
	 * 値をXMLのテキストおよび属性値として表せるように文字参照へ変換します。
	 * @param o	値
	 * @return	変換された文字列
	 */
	private static String escapeXml(Object o) {
		// String.valueOf turns null into the text "null", so absent fields appear as that literal.
		String s = String.valueOf(o);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Each of the five XML-special characters becomes an entity. For example, a<"b"
			// becomes a&lt;&quot;b&quot;.
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
