/*
 * Wraps one JAIN SIP stack as an eagerly built singleton that sends requests and responses for
 * entities. initialize must run first, since it creates the provider and the message, address and
 * header factories every send method uses. All calls share a static table of dialogs keyed by the
 * remote URI string. Response methods store server dialogs, BYE handling removes them, and each
 * request method reuses a stored dialog only while its state is low enough. Otherwise it builds a
 * fresh out-of-dialog request through createRequest and stores the dialog the new client
 * transaction yields.
 */
package jp.ac.tordedor.ec.sip;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TooManyListenersException;

import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import jp.ac.tordedor.ec.entity.Entity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SipCore {
	private SipProvider provider;
	private MessageFactory messageFactory;
	private AddressFactory addressFactory;
	private HeaderFactory headerFactory;
	private static SipCore instance = new SipCore();
	private static Log logger = LogFactory.getLog(SipCore.class);

	/**
	 * Expires value assumed when an incoming SUBSCRIBE carries no Expires header.
	 */
	public static int DEFAULT_EXPIRES = 6*1000;
	/**
	 * Event package placed in the Event header of SUBSCRIBE and NOTIFY requests.
	 */
	public static String event_package = "presence";
	//Dialogs keyed by the URI of the remote entity
	private static Map<String,Dialog> dialogTable = new HashMap<String, Dialog>();
	/**
	 * Path prefix SipFactory uses to pick the stack implementation classes.
	 */
	private static final String pathname = "gov.nist";
	public static int PORT = 5060;
	/**
	 * Used both for the listening point and in every Via header built by createRequest.
	 */
	public static String TRANSPORT = "udp";

	public void initialize(String hostname, int sip_port)
	throws SipException, IOException, ParseException, InvalidArgumentException, TooManyListenersException {
		// A second call returns here, so a different host or port passed later is ignored.
		if (provider != null) {
			return;
		}
		// getValidPort returns its argument unchanged, so PORT simply records the port passed in.
		PORT = getValidPort(sip_port);
		SipFactory sipFactory = SipFactory.getInstance();
		sipFactory.setPathName(pathname);
		Properties prop = SipConfiguration.getDefaultConfigurationProperties();
		SipStack sipStack = null;
		sipStack = sipFactory.createSipStack(prop);
		addressFactory = sipFactory.createAddressFactory();
		logger.info("Initiate SipCore at " + hostname + ":" + sip_port);
		ListeningPoint lp = sipStack.createListeningPoint(hostname, sip_port, TRANSPORT);
		provider = sipStack.createSipProvider(lp);
		// Incoming requests and responses are delivered to this listener from now on.
		SipListener sip_listener = new DefaultListener();
		provider.addSipListener(sip_listener);
		messageFactory = sipFactory.createMessageFactory();
		headerFactory = sipFactory.createHeaderFactory();
	}

	private int getValidPort(int port){
		return port;
	}
	public static SipCore getInstance() {
		return instance;
	}

	/**
	 * Sent statelessly through the provider, with no server transaction and nothing stored in the
	 * dialog table.
	 */
	public void sendResponse(int num, Request req)
	throws ParseException, InvalidArgumentException, SipException {
		Response res = messageFactory.createResponse(num, req);
		FromHeader from = (FromHeader) res.getHeader(FromHeader.NAME);
		logger.info("Sending Response (" + num + ") to "+ from.getAddress());
		provider.sendResponse(res);
	}

	/**
	 * Sends a response to the request of the event and keeps the dialog
	 * stored under the sender's URI.
	 */
	public void sendResponse(int num, RequestEvent evt, String sender_uri)
	throws ParseException, SipException, InvalidArgumentException {
		Request req = evt.getRequest();
		Response res = messageFactory.createResponse(num, req);
		if (req.getMethod().equals(Request.SUBSCRIBE)) {
			prepareResponse(res);
			ExpiresHeader expiresHeader = req.getExpires();
			// The granted expiry is one less than requested and never negative. A request for 3600
			// gets 3599, a request for 0 gets max(-1, 0) = 0, and a request with no header gets
			// 6000 - 1 = 5999.
			int expires = Math.max((expiresHeader == null ? DEFAULT_EXPIRES : expiresHeader.getExpires()) - 1, 0);
			res.setHeader(headerFactory.createExpiresHeader(expires));
		}
		ServerTransaction st = evt.getServerTransaction();
		// Requests the stack did not already bind to a transaction get a new server transaction
		// here.
		if (st == null) {
			st = provider.getNewServerTransaction(req);
		}
		logger.info("Sending Response (" + num + ") to " + sender_uri);
		st.sendResponse(res);
		Dialog dialog = st.getDialog();
		if (req.getMethod().equals(Request.SUBSCRIBE)||req.getMethod().equals(Request.NOTIFY)) {			
			dialogTable.put(sender_uri, dialog);
		}else if (req.getMethod().equals(Request.BYE)) {
			// A BYE drops the entry keyed by the From URI of the request rather than by
			// sender_uri.
			FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
			String target = from.getAddress().getURI().toString();
			dialogTable.remove(target);
		}else if (num == Response.TRYING){
			dialogTable.put(sender_uri, dialog);
			dialog.setApplicationData(st);
		}
	}

	//Answers the INVITE in its transaction: 200 with the answer SDP, or 488 when there is none
	public void sendResponse(SessionDescription sdp, Request req, SipURI target, SipURI source) {
		Response res = null;
		try {
			// When there is no SDP the answer is 488, and the content type is built but no body is
			// set.
			res = messageFactory.createResponse(sdp == null ? Response.NOT_ACCEPTABLE_HERE : Response.OK, req);
			ContentTypeHeader type = headerFactory.createContentTypeHeader("application", "sdp");
			if (sdp != null) res.setContent(sdp, type);
			Address contact_addr = addressFactory.createAddress(source);
			contact_addr.setDisplayName(source.getUser());
			ContactHeader contact = headerFactory.createContactHeader(contact_addr);
			res.setHeader(contact);
			String uri = target.toString();
			Dialog dialog = dialogTable.get(uri);
			ServerTransaction st = null;
			// When no dialog is stored for the caller, a new server transaction is opened and kept
			// as the dialog's application data. When a dialog is found, the transaction attached
			// by the 100 Trying path is reused.
			if (dialog == null){
				st = provider.getNewServerTransaction(req);
				dialog = st.getDialog();
				dialogTable.put(target.toString(), dialog);
				dialog.setApplicationData(st);
			}else {
				st = (ServerTransaction) dialog.getApplicationData();				
			}
			st.sendResponse(res);
			logger.info("Sending Response " + res.getStatusCode() + " to " + uri);
		} catch (Exception e) {
			logger.warn("Error while creating Response", e);
		}
	}

	/**
	 * Sets a random To tag in 0..999998 when the request had none. The Contact header repeats the
	 * To address.
	 */
	private void prepareResponse(Response res) throws ParseException, InvalidArgumentException {
		ToHeader to = (ToHeader) res.getHeader(ToHeader.NAME);
		Random rand = new Random();
		if (to.getTag() == null) {
			// a SUBSCRIBE in a dialog keeps its tag
			to.setTag(rand.nextInt(999999)+"");
		}
		ContactHeader contact = headerFactory.createContactHeader(to.getAddress());
		res.setHeader(contact);
	}

	//Uses the stored dialog only while it is still early; otherwise a new request is built
	public void sendRequest(Entity target, Entity source, String method) throws SipException {
		Dialog dialog = dialogTable.get(target.getURI().toString());
		// A dialog in EARLY state is reused for an in-dialog request. With no dialog, no state, or
		// a state ordered after EARLY, a new out-of-dialog request is built instead.
		if (dialog == null || dialog.getState() == null ||
				dialog.getState().getValue() > DialogState.EARLY.getValue()) {
			Request req = createRequest(target, source, method);
			ClientTransaction ct = provider.getNewClientTransaction(req);
			ct.sendRequest();
			dialog = ct.getDialog();
			// The stack may give no dialog for the method, and then nothing is stored.
			if (dialog != null) {
				dialogTable.put(target.getURI().toString(), dialog);
			}
		}else {
			Request req = dialog.createRequest(method);
			ClientTransaction ct = provider.getNewClientTransaction(req);
			dialog.sendRequest(ct);
		}
		logger.info("Sending " + method + " to " + target.getURI());
	}

	/**
	 * Sends a MESSAGE or NOTIFY request carrying the given body to target.
	 */
	public void sendRequest(String message, Entity target, Entity source, String method)
	throws SipException, ParseException {
		String name = target.getURI().toString();
		// MESSAGE goes statelessly through the provider as a text/plain body. Its From address is
		// rebuilt with the source display name, and the tag set by createRequest is kept.
		if (method.equals(Request.MESSAGE)) {
			Request req = createRequest(target, source, method);
			FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
			Address addr = addressFactory.createAddress(source.getURI());
			addr.setDisplayName(source.getName());
			from.setAddress(addr);
			req.setContent(message, headerFactory.createContentTypeHeader("text","plain"));
			provider.sendRequest(req);
			logger.info("Sending MESSAGE Request to " + target.getURI());			
		}else if (method.equals(Request.NOTIFY)) {
			SubscriptionStateHeader state = headerFactory.createSubscriptionStateHeader("Active");
			EventHeader event = headerFactory.createEventHeader(event_package);
			// NOTIFY needs a dialog already stored under the target URI, normally by answering
			// that target's SUBSCRIBE. It carries Subscription-State Active, the presence Event
			// and a pidf+xml body.
			Dialog dialog = dialogTable.get(name);
			Request req = dialog.createRequest(method);
			ContentTypeHeader contentType = headerFactory.createContentTypeHeader("application","pidf+xml");
			req.setContent(message, contentType);
			req.setHeader(state);
			req.setHeader(event);
			ClientTransaction ct = provider.getNewClientTransaction(req);
			dialog.sendRequest(ct);
		}else {
			logger.warn("Invalid Operation :" + method);
		}
	}

	/**
	 * Sends an INVITE to target; an empty SDP body is sent when sdp is null.
	 */
	public void sendInvite(SessionDescription sdp, Entity target, Entity source)
	throws SipException, ParseException {
		Dialog dialog = dialogTable.get(target.getURI().toString());
		Address contact_addr = addressFactory.createAddress(source.getURI());
		ContactHeader contact = headerFactory.createContactHeader(contact_addr);
		// Same dialog choice as sendRequest. Both branches set a Contact from the source URI and
		// an application/sdp body, which is empty when sdp is null.
		if (dialog == null || dialog.getState() == null || dialog.getState().getValue() > DialogState.EARLY.getValue()) {
			String name = target.getURI().toString();
			Request req = createRequest(target, source, Request.INVITE);
			req.setHeader(contact);
			if (sdp != null) {
				req.setContent(sdp, headerFactory.createContentTypeHeader("application","sdp"));
			}else {
				req.setContent("", headerFactory.createContentTypeHeader("application","sdp"));
			}
			ClientTransaction ct = provider.getNewClientTransaction(req);
			ct.sendRequest();
			// Whatever dialog the new transaction reports replaces any stored entry for the
			// target.
			dialogTable.put(name, ct.getDialog());
		}else {
			Request req = dialog.createRequest(Request.INVITE);
			req.setHeader(contact);
			if (sdp != null) {
				req.setContent(sdp, headerFactory.createContentTypeHeader("application","sdp"));
			}else {
				req.setContent("", headerFactory.createContentTypeHeader("application","sdp"));
			}
			ClientTransaction ct = provider.getNewClientTransaction(req);
			dialog.sendRequest(ct);
		}
		logger.info("Sending INVITE Request to " + target.getURI());			
	}

	/**
	 * Sends a SUBSCRIBE to target; an expire of 0 (unsubscribe) goes in the stored dialog
	 * while it is early or confirmed, and drops it.
	 */
	public void sendSubscribe(Entity target, Entity source, int expire)
	throws SipException {
		Dialog dialog = dialogTable.get(target.getURI().toString());
		if (dialog == null || dialog.getState() == null
				|| dialog.getState().getValue() > (expire == 0 ? DialogState.CONFIRMED : DialogState.EARLY).getValue()) {
			Request req = createRequest(target, source, Request.SUBSCRIBE);
			try {
				ExpiresHeader expires = headerFactory.createExpiresHeader(expire);
				req.setExpires(expires);
			} catch (Exception e) {
				// Header-building failures are rethrown as SipException, losing their original
				// type.
				throw new SipException(e.getMessage());
			}
			ClientTransaction ct = provider.getNewClientTransaction(req);
			ct.sendRequest();
			dialog = ct.getDialog();
			if (dialog != null) {
				dialogTable.put(target.getURI().toString(), dialog);				
			}
		}else {
			Request req = dialog.createRequest(Request.SUBSCRIBE);
			try {
				ExpiresHeader expires = headerFactory.createExpiresHeader(expire);
				req.setExpires(expires);
				EventHeader event = headerFactory.createEventHeader(event_package);
				req.setHeader(event);
				Address contact_addr = addressFactory.createAddress(source.getURI());
				contact_addr.setDisplayName(source.getName());
				ContactHeader contact = headerFactory.createContactHeader(contact_addr);
				req.setHeader(contact);
			} catch (Exception e) {
				throw new SipException(e.getMessage());
			}
			ClientTransaction ct = provider.getNewClientTransaction(req);
			dialog.sendRequest(ct);
			// The unsubscribe drops the entry only after it has been sent in the dialog.
			if (expire == 0) {
				dialogTable.remove(target.getURI().toString());
			}
		}
		logger.info("Sending SUBSCRIBE Request to " + target.getURI());
	}

	/**
	 * Sends BYE to target and removes its dialog.
	 */
	public void sendBye(Entity target) throws SipException {
		Dialog dialog = dialogTable.get(target.getURI().toString());
		// Without a stored dialog there is no BYE to build, and the caller gets a
		// NullPointerException.
		if (dialog == null) {
			throw new NullPointerException("Dialog of " + target.toString() + " is null!");
		}else {
			try {
				Request req = dialog.createRequest(Request.BYE);
				ClientTransaction ct = provider.getNewClientTransaction(req);
				dialog.sendRequest(ct);
				// Removal happens only after a successful send. A failure is logged and swallowed,
				// and the entry stays in the table.
				dialogTable.remove(target.getURI().toString());
			} catch (Exception e) {
				logger.warn(e.getMessage(),e);
				return;
			}
			logger.info("Sending BYE to " + target.getURI());			
		}

	}

	/**
	 * Sends an ACK on the dialog stored for target.
	 */
	public void sendAck(Entity target) {
		// The target is the remote entity, and its dialog must have been stored when the INVITE
		// was sent.
		Dialog dialog = dialogTable.get(target.getURI().toString());
		try {
			// The ACK uses the dialog's local sequence number, which is the CSeq of the INVITE
			// being acknowledged. A missing dialog fails here and is only logged.
			Request ack = dialog.createAck(dialog.getLocalSeqNumber());
			logger.info("Send ACK to " + dialog.getRemoteTarget());
			dialog.sendAck(ack);
		} catch (Exception e1) {
			logger.warn("Error while sending ACK", e1);
		}
	}
	/**
	 * Shared generator for the From tags of new requests.
	 */
	Random rand = new Random();
	/**
	 * Builds a new request of the given method from source to target.
	 */
	private Request createRequest(Entity target, Entity source, String method) throws SipException {
		Address toAddress = addressFactory.createAddress(target.getURI());
		String branch = null;
		// From tag in 0..99999999. The To header gets no tag, since the remote side sets it.
		String tag = (rand.nextInt(100000000)) + "";
		try {
			ToHeader to = headerFactory.createToHeader(toAddress, null);
			Address fromAddress = addressFactory.createAddress(source.getURI());
			fromAddress.setDisplayName(source.getName());
			FromHeader from = headerFactory.createFromHeader(fromAddress, tag);
			// Every request built here starts a new call: CSeq 1, a fresh Call-ID, Max-Forwards 70
			// and a single Via pointing at the listening point.
			CSeqHeader cSeq = headerFactory.createCSeqHeader(1L, method);
			CallIdHeader callId = provider.getNewCallId();
			MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
			ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
			String ipAddr = provider.getListeningPoint(TRANSPORT).getIPAddress();
			int port = provider.getListeningPoint(TRANSPORT).getPort();
			ViaHeader viaHeader = headerFactory.createViaHeader(ipAddr, port, TRANSPORT, branch);
			viaHeaders.add(viaHeader);
			Request req = messageFactory.createRequest(to.getAddress().getURI(), method, callId, cSeq, from, to, viaHeaders, maxForwards);
			// SUBSCRIBE also needs the Event package and a Contact carrying the source display
			// name.
			if(method.equals(Request.SUBSCRIBE)){
				EventHeader event = headerFactory.createEventHeader(event_package);
				req.setHeader(event);
				Address contact_addr = addressFactory.createAddress(source.getURI());
				contact_addr.setDisplayName(source.getName());
				ContactHeader contact = headerFactory.createContactHeader(contact_addr);
				req.setHeader(contact);
			}
			return req; 
		} catch (Exception e) {
			e.printStackTrace();
			throw new SipException(e.getMessage());			
		}
	}


}
