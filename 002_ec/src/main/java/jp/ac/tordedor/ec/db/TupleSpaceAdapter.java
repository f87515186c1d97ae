/*
 * Sits in front of the shared EntityEventDispatcher and forwards every event passed to
 * dispatchEvent on to it. Before forwarding, MESSAGE events from an Entity are saved through the
 * DatabaseConnector, once one has been set, and are also cached as the latest EventData for each
 * source URI. getDataByXML(uri) renders that in-memory cache as XML. getDataByXML(uri, num)
 * renders the newest database rows through DatabaseConnector.getData. One instance is created at
 * class load and returned by getInstance, and setDatabaseConnector must be called before anything
 * is stored to or read from the database.
 */
package jp.ac.tordedor.ec.db;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityEventDispatcher;
import jp.ac.tordedor.ec.entity.EntityListener;
import jp.ac.tordedor.ec.entity.EntityType;

public class TupleSpaceAdapter implements EventDispatcher {
	
	private EventDispatcher dispatcher;

	private static TupleSpaceAdapter tuple = new TupleSpaceAdapter();
	
	private DatabaseConnector con;	
	
	/**
	 * Keeps the latest event per source URI string; each new message from the same URI replaces
	 * the previous one.
	 */
	private Map<String, EventData> map = new HashMap<String, EventData>();
	
	private TupleSpaceAdapter() {
		dispatcher = EntityEventDispatcher.getInstance();
	}
	
	public void addEntityListener(EntityListener listener) {
		dispatcher.addEntityListener(listener);
	}

	public void dispatchEvent(EntityEvent evt) {
		// Storage is skipped until setDatabaseConnector has supplied a connector.
		if (con != null) {
			if (evt.getSource() instanceof Entity) {
				if (evt.getEventType() == EntityEvent.EventType.MESSAGE) {
					storeData(evt);
				}
			}
		}
		if (evt.getMessage() != null) {
			if (evt.getSource() instanceof Entity) {
				if (evt.getEventType() == EntityEvent.EventType.MESSAGE) {
					Entity source = (Entity)evt.getSource();
					String key = source.getURI().toString();
					EventData temp = new EventData();
					temp.name = source.getName();
					temp.value = evt.getMessage();
					// An empty message is replaced by the text of the session description.
					if (evt.getMessage().equals("")) {
						temp.value = evt.getSessionDescription().toString();
					}

					// Records the time of caching, not of the event, as year.month.day at
					// hours:minutes:seconds on a 24-hour clock.
					SimpleDateFormat formatter = new SimpleDateFormat ("yyyy.MM.dd 'at' HH:mm:ss");
					Date currentTime = new Date();
					String dateString = formatter.format(currentTime);
					
					temp.date = dateString;
					
					if (source.getLocation() != null) {
						temp.location = source.getLocation();
					}
					
					map.put(key, temp);
				}
			}
		}
		// Forwarded last, whether or not the event was stored or cached.
		dispatcher.dispatchEvent(evt);
	}

	public String getDataByXML(String uri) {
		String ret = "";

		StringBuilder builder = new StringBuilder();
		
		// A null uri renders every cached entry as its own data element, concatenated with no
		// enclosing root; a uri not in the cache yields the empty string.
		if (uri == null) {
			Set<String> set = map.keySet();
			for (String key : set) {
				EventData data = map.get(key);
				builder.append("<data uri=\""+escapeXml(key)+"\">");
				builder.append("<values>");
				
				String value ="";
				if (data.location != null) {
					// Names, times, coordinates and values go through escapeXml, so ampersands,
					// angle brackets and quotes become entities inside attributes and text.
					value = "<value name=\""+escapeXml(data.name)+"\""
						+" time=\""+escapeXml(data.date)+"\""
						+" location=\""+escapeXml(data.location.getName())+"\""
						+" latitude=\""+escapeXml(data.location.getLatitude())+"\""
						+" longitude=\""+escapeXml(data.location.getLongitude())+"\">"
						+escapeXml(data.value)+"</value>";
				} else {
					value = "<value name=\""+escapeXml(data.name)+"\""
					+" time=\""+escapeXml(data.date)+"\">"
					+escapeXml(data.value)+"</value>";
				}
				builder.append(value);
				builder.append("</values>");
				builder.append("</data>");
			}
		} else {
			EventData data = map.get(uri);
			if (data != null) {
				builder.append("<data uri=\""+escapeXml(uri)+"\">");
				builder.append("<values>");
				
				String value ="";
				if (data.location != null) {
					value = "<value name=\""+escapeXml(data.name)+"\""
						+" time=\""+escapeXml(data.date)+"\""
						+" location=\""+escapeXml(data.location.getName())+"\""
						+" latitude=\""+escapeXml(data.location.getLatitude())+"\""
						+" longitude=\""+escapeXml(data.location.getLongitude())+"\">"
						+escapeXml(data.value)+"</value>";
				} else {
					value = "<value name=\""+escapeXml(data.name)+"\""
					+" time=\""+escapeXml(data.date)+"\">"
					+escapeXml(data.value)+"</value>";
				}
				builder.append(value);
				builder.append("</values>");
				builder.append("</data>");
			}
		}
		ret = builder.toString();

		return ret;
	}
	
	/**
	 * SQLを利用してURIのデータを取ってくる
	 * @param uri
	 * @param num 求める個数
	 * @return XML形式のデータ文字列
	 * @throws SQLException
	 */
	public String getDataByXML(String uri, int num) throws SQLException {
		String ret = "";
		// Returns the empty string for a null uri or before a connector is set; an SQLException
		// from the query propagates.
		if (uri != null && con != null) {
			StringBuilder builder = new StringBuilder();
		
			EventData []data = con.getData(uri, num);
			
			builder.append("<data uri=\""+escapeXml(uri)+"\">");
			int count = 0;
			// With no rows, the result is an empty data element with no values child.
			if (data.length != 0) {
				builder.append("<values>");
				for (EventData d : data) {
					// Stops at the first unfilled slot of the returned array.
					if (d == null) {
						break;
					}
					
					String value = "";
					if (d.location != null) {
						// seq counts from 0 in the order the rows arrive, which is newest first.
						value = "<value seq=\""+(count++)+"\" name=\""+escapeXml(d.name)+"\" time=\""+escapeXml(d.date)+"\" " 
						+"location=\""+escapeXml(d.location.getName())+"\" "
						+"latitude=\""+escapeXml(d.location.getLatitude())+"\" "
						+"longitude=\""+escapeXml(d.location.getLongitude())+"\">"
						+escapeXml(d.value)+"</value>";
					} else {
						value = "<value seq=\""+(count++)+"\" name=\""+escapeXml(d.name)+"\" time=\""+escapeXml(d.date)+"\">"
						+escapeXml(d.value)+"</value>";
					}
					builder.append(value);
				}
				builder.append("</values>");
			}
			builder.append("</data>");
			ret = builder.toString();
		}
		
		return ret;
	}

	public static TupleSpaceAdapter getInstance() {
		return tuple;
	}

	public void setDatabaseConnector(DatabaseConnector con) {
		this.con = con;
	}

	private String makeXML(String key, String data) {
		return "<"+key+">"+data+"</"+key+">";
	}

	private static String escapeXml(Object value) {
		// String.valueOf makes null render as "null" instead of throwing.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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

	public void storeData(EntityEvent evt) {
		if (con == null) {
			return;
		}
		
		try {
			Entity source = (Entity)evt.getSource();
			EntityType type = source.getEntityType();
			Entity target = (Entity)evt.getTarget();
			String data = evt.getMessage();

			// Only events that carry a message are wrapped as a DataObject and passed to store.
			if (data != null) {
				DataObject obj = new DataObjectImpl(type, evt.getMessage(), source, target, source.getLocation());
				con.store(obj);
			}
		} catch (SQLException e) {
			// An SQLException is printed and not rethrown, so dispatchEvent still goes on to
			// forward the event.
			e.printStackTrace();
		}
	}
}
