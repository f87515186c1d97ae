/*
 * Models one collaborating entity identified by a SIP URI, holding a name, description, keywords,
 * type, local flag, container, location, sensor data and a separate contact URI. Instances are
 * built from a URI string, a user and host pair, an EntityInformation record or received PIDF
 * data, and URI strings are parsed by the static createSipURI helpers through the NIST
 * StringMsgParser. createPIDF goes the other way: it writes the URI, type, name, keywords,
 * description, location and a UTC timestamp into a PIDF tuple whose name and type extensions the
 * PIDFData constructor reads back. Two entities are equal when their URIs print the same.
 */
package jp.ac.tordedor.ec.entity;

import gov.nist.javax.sip.address.SipUri;
import gov.nist.javax.sip.parser.StringMsgParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.sdp.SessionDescription;
import javax.sip.address.SipURI;
import javax.sip.address.URI;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.sensor.SensorData;
import jp.ac.tordedor.ec.sensor.SensorDataImpl;
import jp.ac.tordedor.ec.sip.pidf.PIDFData;
import jp.ac.tordedor.ec.sip.pidf.Tuple;

public class EntityImpl implements Entity{

	// Entityの接触先 SIP-URI
	private SipURI uri;
	
	// EntityのID
	private String name;
	
	// エンティティの短い説明
	private String description;
	
	// Entityに関連するキーワード
	private ArrayList<String> keywords = new ArrayList<String>();
	
	// Entityのタイプ
	private EntityType entityType = EntityType.SENSOR;
	
	// EntityがLocalかどうか
	private boolean local = true;
	
	// Entityの所属するコンテナ
	private EntityContainer container;
	
	private Location location; 

	/**
	 * Kept in insertion order with duplicates allowed; removeSensorData drops only the first
	 * element equal to its argument and reports whether one was found.
	 */
	private List<SensorData> sensors = new ArrayList<SensorData>();
	
	
	
	public EntityImpl() {
		super();
	}
	
	/**
	 * The name becomes the user part of the URI, so "sip:1sample@localhost:5060" gives the name
	 * "1sample"; a null uri throws NullPointerException at getUser after setURI has already run.
	 */
	public EntityImpl(SipURI uri){
			this();
			setURI(uri);
			setName(uri.getUser());
	}

	public EntityImpl(String uri) throws ParseException{
		this(createSipURI(uri));
	}
	
	public EntityImpl(String user, String host) throws ParseException{
		this(createSipURI(user, host));
	}
	
	/**
	 * EntityInformationからコンストラクタ
	 * @param info
	 * @throws ParseException 
	 */
	public EntityImpl(EntityInformation info) throws ParseException{
		// This constructor does not chain to this(uri), so it sets name and URI itself;
		// EntityType.valueOf throws IllegalArgumentException when the service type matches no
		// constant name.
		SipURI uri = createSipURI(info.getUri());
		setName(uri.getUser());
		setURI(uri);
		setDescrpition(info.getDescription());
		setEntityType(EntityType.valueOf(info.getServiceType()));
		for(SensorData sensor : info.getSensors()){
			addSensorData(sensor);
		}
		// Entities built from exchanged information are marked remote, while every other
		// constructor leaves the default of true.
		setLocal(false);
	}
	
	public EntityImpl(PIDFData data) {
		
		// Only the first tuple is read, so at least one must exist; its contact is cast to SipURI,
		// and a contact of another URI kind throws ClassCastException.
		Tuple tuple = data.getTuples().get(0);
		
		this.setURI((SipURI) tuple.contact);
		// These are the name and type extensions that createPIDF writes, so a document from
		// createPIDF rebuilds those two fields; description, keywords and sensors are not read
		// here.
		this.setName((String)tuple.getExtension("name"));
		this.setEntityType(EntityType.valueOf((String)tuple.getExtension("type")));
		
	}
	
	
	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#getDescription()
	 */
	public String getDescription() {
		return description;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#setDescrpition(java.lang.String)
	 */
	public void setDescrpition(String description) {
		this.description = description;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#getName()
	 */
	public String getName() {
		return name;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#setName(java.lang.String)
	 */
	public void setName(String name) {
		this.name = name;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#getURI()
	 */
	public SipURI getURI() {
		return uri;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#setURI(javax.sip.address.SipURI)
	 */
	public void setURI(SipURI uri) {
		this.uri = uri;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#getContainer()
	 */
	public EntityContainer getContainer() {
		return container;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#getEntityType()
	 */
	public EntityType getEntityType() {
		return entityType;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#sendBye(jp.ac.tordedor.ec.entity.Entity)
	 */
	public boolean sendBye(Entity target) {
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#sendMessage(java.lang.String)
	 */
	public boolean sendMessage(String msg) {
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#sendMessage(java.lang.String, jp.ac.tordedor.ec.entity.Entity)
	 */
	public boolean sendMessage(String msg, Entity target) {
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#sendOffer(javax.sdp.SessionDescription, jp.ac.tordedor.ec.entity.Entity)
	 */
	public boolean sendOffer(SessionDescription sdp, Entity target) {
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#sendOffer(jp.ac.tordedor.ec.entity.Entity)
	 */
	public boolean sendOffer(Entity target) {
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#setEntityType(jp.ac.tordedor.ec.entity.EntityType)
	 */
	public void setEntityType(EntityType type) {
		entityType = type;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#isLocal()
	 */
	public boolean isLocal() {
		return local;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#receiveAck(jp.ac.tordedor.ec.entity.EntityEvent)
	 */
	public void receiveAck(EntityEvent e) {
		
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#receiveAnswer(jp.ac.tordedor.ec.entity.EntityEvent)
	 */
	public void receiveAnswer(EntityEvent e) {
		
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#receiveBye(jp.ac.tordedor.ec.entity.EntityEvent)
	 */
	public void receiveBye(EntityEvent e) {
		
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#receiveMessage(jp.ac.tordedor.ec.entity.EntityEvent)
	 */
	public void receiveMessage(EntityEvent e) {
		
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#receiveOffer(jp.ac.tordedor.ec.entity.EntityEvent)
	 */
	public SessionDescription receiveOffer(EntityEvent e) {
		return null;
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#register(jp.ac.tordedor.ec.entity.EntityEvent)
	 */
	public void register(EntityEvent e) {
		
	}

	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#setLocal(boolean)
	 */
	public void setLocal(boolean value) {
		local = value;
		
	}
	
	@Override
	public String toString() {
		// Name, keywords and sensors are left out and unset fields print as null, for example
		// "uri:sip:a@h, type:SENSOR, description:null".
		return new StringBuilder().append("uri:").append(uri).append(", type:").append(entityType).append(", description:").append(description).toString();
		
	}
	
	public static SipURI createSipURI(String uri) throws ParseException{
		// The explicit check gives a null argument the message "null URI" before the parser sees
		// it.
		if(uri == null) throw new NullPointerException("null URI");
		try {
			StringMsgParser smp = new StringMsgParser();
			SipUri sipUri = smp.parseSIPUrl(uri);
			return sipUri;
		} catch (ParseException ex) {
			// The parser's error offset is replaced by 0, so callers of either helper always get
			// offset 0.
			throw new ParseException(ex.getMessage(), 0);
		}
	}
	
	public static SipURI createSipURI(String user, String host) throws ParseException{
		if(host == null) throw new NullPointerException("null host");
		StringBuffer uriString = new StringBuffer("sip:");
		if(user != null){
			uriString.append(user);
			uriString.append("@");
		}
		
		// IPv6アドレスは角括弧で囲む
		if(host.indexOf(':') != host.lastIndexOf(':') && host.trim().charAt(0) != '['){
			host = new StringBuilder().append('[').append(host).append(']').toString();
		}
		uriString.append(host);
		StringMsgParser smp = new StringMsgParser();
		try {
			SipUri sipUri = smp.parseSIPUrl(uriString.toString());
			return sipUri;
		} catch (ParseException ex) {
			throw new ParseException(ex.getMessage(), 0);
		}
	}
	
	
	public void addKeyword(String keyword) {
		// Duplicates are kept, and removeKeyword removes only the first equal entry, returning
		// false when none exists.
		keywords.add(keyword);
	}
	
	public boolean removeKeyword(String keyword) {
		return keywords.remove(keyword);
	}
	
	/* (非 Javadoc)
	 * @see jp.ac.tordedor.ec.entity.Entity#getKeywords()
	 */
	public String[] getKeywords() {
		// The list is copied into a fresh array of exact size, so changes to the returned array
		// leave the stored keywords untouched.
		String[] keys = new String[keywords.size()];
		keywords.toArray(keys);
		return keys;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof Entity){
			Entity entity = (Entity) obj;
			// Comparison uses the printed URIs, so any Entity implementation with the same URI
			// text is equal; a null URI on either side throws NullPointerException.
			if(this.getURI().toString().equals(entity.getURI().toString())){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	public void setEntityContainer(EntityContainer container) {
		this.container = container;
		
	}

	public boolean subscribe(Entity target) {
		return false;
	}

	public Location getLocation() {
		return location;
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}

	public void expired(EntityEvent e) {
		
	}
	public void receiveErrorResponse(EntityEvent event) {
		
	}
	public boolean unsubscribe(Entity target) {
		return false;
	}
	public void receiveNotify(EntityEvent e) {
		
	}
	public void receiveSubscribe(EntityEvent e) {
		
	}
	
	// PIDFドキュメント生成のためのプロパティ
    private static SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd");	// DateFormat
    private static SimpleDateFormat format2 = new SimpleDateFormat("HH:mm:ss");
    private static TimeZone timezone = TimeZone.getTimeZone("UTC");	// TimeZone
    private static Calendar cal = Calendar.getInstance(timezone); // Calender
    static {
        // the timestamp is written with "Z", so both formats write UTC
        format1.setTimeZone(timezone);
        format2.setTimeZone(timezone);
    }
    
    private final static String pattern1 = "yyyy-MM-dd"; // DateFormatパターン
    private final static String pattern2 = "HH:mm:ss";
    private final static String zone = "UTC";

	/**
	 * Builds the document in a fixed order: a PIDFData for the URI, the location if set, then one
	 * tuple with the URI as contact, the name as id, type, name and keyword extensions, the
	 * description as a note and a timestamp; the tuple is added only once complete, and the
	 * PIDFData string form is returned.
	 */
	public String createPIDF() {
        Entity source = this;
		
		URI uri = source.getURI();
		PIDFData data =  new PIDFData(uri);

		if(source.getLocation() != null){
			data.setLocation(source.getLocation());
		}
		// PIDFドキュメントの新規Tupleと生成
        Date date = new Date();
        Tuple tuple = new Tuple();
        tuple.contact = source.getURI();
        tuple.id = source.getName();

        // EntityTypeのセット
        EntityType type = source.getEntityType();
        tuple.putExtension("type", type.toString());

        // Nameのセット
        tuple.putExtension("name", source.getName());

        // キーワードのセット
        StringBuilder builder = new StringBuilder();
        String[] keywords = source.getKeywords();
        // Keywords are joined with commas only between entries, because count is advanced before
        // the check: ["a","b","c"] gives "a,b,c", one keyword gives no comma, and none gives an
        // empty string.
        for(int count = 0; count < keywords.length;){
          final String keyword = keywords[count];
          builder.append(keyword);
          count++;
          if(count < keywords.length){
            builder.append(",");
          }
        }
        tuple.putExtension("keyword", builder.toString());

        // エンティティの説明のセット
        tuple.addNote(source.getDescription());

        // TimeStampのセット
        tuple.timestamp = new StringBuilder().append(format1.format(date)).append("T").append(format2.format(date)).append("Z").toString();
        
        data.addTuple(tuple);
        return data.toString();
	}
	
	public boolean removeSensorData(SensorData sensor) {
		return sensors.remove(sensor);
	}

	public void addSensorData(SensorData data) {
		sensors.add(data);
	}

	public SensorData[] getSensors() {
		SensorData[] ret = new SensorData[sensors.size()];
		sensors.toArray(ret);
		return ret;
	}
	
	// 通信時の実URI
	private SipURI contact;

	/**
	 * The contact URI is stored apart from uri, which alone drives equality, toString and
	 * createPIDF.
	 */
	public void setContactURI(SipURI uri) {
		contact = uri;
		
	}

	public SipURI getContactURI() {
		return contact;
	}

	/**
	 * Adds one sensor and removes it again, printing 1 and then 0 from the array copies returned
	 * by getSensors.
	 */
	public static void main(String[] args) throws ParseException {
		Entity e = new EntityImpl("sip:1sample@localhost:5060");
		SensorData sensor = new SensorDataImpl();
		
		e.addSensorData(sensor);
		System.out.println(e.getSensors().length);
		e.removeSensorData(sensor);
		System.out.println(e.getSensors().length);
		
	}

}
