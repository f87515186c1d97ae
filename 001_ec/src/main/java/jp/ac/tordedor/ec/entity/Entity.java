package jp.ac.tordedor.ec.entity;

import javax.sdp.SessionDescription;
import javax.sip.address.SipURI;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.sensor.SensorData;

/**
 * This Interface defines SIP User Agents actions. <p>
 * UAs send/recevie messages to other entities through this interface.<p>
 * UAs are linked to EntityContainers.
 * 
 */
public interface Entity extends EntityListener{

	/**
	 * Request to session establishment for this or target sender.
	 * @param offer SDP offer; send user request calling parameter
	 * @param target Entity to talk with
	 * @return true if succeeded (caution: not session connected).
	 */
	public boolean sendOffer(SessionDescription offer, Entity target);
    /**
     * AbstractEntity implements this as sendOffer with a null offer.
     */
    public boolean sendOffer(Entity target);
	
	/**
	 * Broadcast message. Send msg to target.
	 * @param msg messget to send
	 * @return true if succeeded (caution: dondn;'t ensure the transmission was sccessful.)
	 */
	public boolean sendMessage(String msg);
	/**
	 * Sends to one target, unlike the broadcast above.
	 */
	public boolean sendMessage(String msg,Entity target);
	public boolean sendBye(Entity target);

	EntityType getEntityType(); // getServiceType
	void setEntityType(EntityType type);

	public EntityContainer getContainer();
	void setEntityContainer(EntityContainer siteManager);

	public void setDescrpition(String description);
	public String getDescription();

	public void setName(String name);
	public String getName();

	/**
	 * AbstractEntity uses this flag to choose between calling a target directly and sending a SIP
	 * request.
	 */
	void setLocal(boolean local);

	/**
	 * Set entity keywords
	 * @param keyword
	 */
	public void addKeyword(String keyword);

	public String[] getKeywords();

	public boolean subscribe(Entity target);
	public boolean unsubscribe(Entity target);

	public Location getLocation();
	public void setLocation(Location location);

	public boolean isLocal();

	/**
	 * SIP URI of this entity.
	 * @param uri target uri
	 */
	public void setURI(SipURI uri);
	/**
	 * AbstractEntity keys subscriptions by this URI's string form.
	 */
	public SipURI getURI();
	
	/**
	 * Create PIDF document for event system
	 * @return PIDF XML Document
	 */		
	public String createPIDF();

	public boolean removeSensorData(SensorData sensor);
	public void addSensorData(SensorData sensor);
	public SensorData[] getSensors();
}
