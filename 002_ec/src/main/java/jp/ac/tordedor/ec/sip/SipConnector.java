package jp.ac.tordedor.ec.sip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javax.sip.ListeningPoint;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.address.URI;

import jp.ac.tordedor.ec.Connector;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityException;

import org.apache.log4j.Logger;

/**
 * <p>
 * This class is "Connector" for a SIP protocol.
 * This class is using JAIN SIP API for JAVA which is implemented by 'NIST JAIN-SIP'
 * 
 *
 */

public class SipConnector implements Connector {
	/**
	 * Package prefix of the JAIN SIP implementation that SipFactory loads.
	 */
	private final String pathname = "gov.nist";
	
	private SipCore core;
	private SipListener listener = new DefaultListener();
	private EntityContainer con;
	private static Logger logger = Logger.getLogger(SipConnector.class);
	
	public static String transport="udp";
	public static int defaultExpires = 360000;
	public static int minimumExpires = 60;
	File entityDir;

	/**
	 * Constructs an instance of this class.
	 * 
	 * @param user_name A user name.
	 * @param hostname The local IP address of user host.
	 * @param sip_port The port number of SIP transaction.
	 * @param sip_config A pathname to the configuration file.
	 * @throws SipException If some SIP errors occur.
	 * @throws IOException If some errors occur on IO.
	 */
	public SipConnector(String user_name, String hostname, int sip_port, String sip_config) throws SipException,IOException{
		SipFactory sipFactory = SipFactory.getInstance();
		sipFactory.setPathName(pathname);

		// ------------------------- Initialize Jain SIP objects -----------------------
		Properties prop = new Properties();
		// A missing or unreadable config file makes the constructor fail with IOException.
		prop.load(new FileInputStream(sip_config));
		
		SipStack sipStack = null;
		// Outside the try, so a stack creation failure propagates as its own SipException instead
		// of being wrapped below.
		sipStack = sipFactory.createSipStack(prop);
		try{
			// ------------------------------------ Create objects -------------------------------
			AddressFactory addressFactory = sipFactory.createAddressFactory();
			URI uri = addressFactory.createSipURI(user_name, hostname+":"+sip_port);
			logger.info("getHostAddress:\t"+ uri.toString());
			// Always listens on UDP; the static transport field is not read here.
			ListeningPoint lp = sipStack.createListeningPoint(hostname, sip_port, "udp");
			SipProvider sipProvider = sipStack.createSipProvider(lp);
			sipProvider.addSipListener(listener);
			
			// -------------- initialize SipCore --------------
			core = SipCore.getInstance();
			
			
		}catch (Exception ex){
			ex.printStackTrace();
			// Any failure in setup is rethrown as a SipException carrying only the message text.
			throw new SipException(ex.getMessage());
		}
	}
	
	@Override
	public void setEntityContainer(EntityContainer con) {
		this.con = con;
	}

	@Override
	public boolean send(EntityEvent evt) throws EntityException {
		Entity target = (Entity)evt.getTarget();
		Entity source = (Entity)evt.getSource();
		
		boolean flag = false;
		// A null target is rejected even for broadcast events.
		if (target == null)
			throw new EntityException("Target is null");
		
		// If target is localhost, re-forwarding is not implemented.
		if (target.isLocal())
			return flag;
		
		// ------------ send broadcast case by Case
		if (evt.isBroadcast()){
			// Broadcasts read the container set through setEntityContainer, so it must be set
			// before a broadcast is sent.
			for (Entity entity : con.getEntities()){
				// Only remote EntityContainer entries receive a broadcast; event types other than
				// MESSAGE log a warning for each such entry and leave flag false.
				if (entity instanceof EntityContainer && !entity.isLocal()){
					
					
					switch (evt.getEventType()){
					case MESSAGE:		// if BROADCAST MESSAGE event has occured..
						try {
							logger.info("Sending SIP MESSAGE to "+entity.getURI());
							core.sendRequest(evt.getMessage(), (EntityContainer)entity, source, "MESSAGE");
							flag = true;
						} catch (Exception e) {
							logger.warn("Error while sending SIP message",e);
							// The first failed send stops the broadcast and returns false, even if
							// earlier sends succeeded.
							return false;
						} 
						break;		
					default :
						// not implemented
						logger.warn("not inplemented");
					}
				}
			}
			return flag;
		}
		
		try{
			switch (evt.getEventType()){
				case MESSAGE:
					logger.info("Sending MESSAGE to "+target.getURI());
					core.sendRequest(evt.getMessage(),target,source,"MESSAGE");
					flag = true;
					break;
				case REGISTER:
					logger.info("Sending REGISTER to "+target.getURI());
					// flag stays false, so REGISTER returns false even when sent; a target that is
					// not an EntityContainer fails the cast and also returns false.
					core.sendRequest((EntityContainer)target, "REGISTER");
					break;
				case OFFER:
					logger.info("Sending INVITE to "+target.getURI()+ evt.getSessionDescription());
					// OFFER needs a session description; without one the call throws and send
					// returns false.
					core.sendRequest(evt.getSessionDescription().toString(),target,source,"INVITE");
					flag = true;
					break;
				case BYE:
					logger.info("Sending BYE to "+target.getURI());
					core.sendRequest("",target,source,"BYE");
					flag = true;
					break;
				default :
					logger.warn("not inplemented EventType operation:"+evt.getEventType());
					break;
				}
		}catch (Exception e){
			logger.warn("Error while sending SIP message", e);
			return false;
		}
		
		return flag;
	}

	
}
