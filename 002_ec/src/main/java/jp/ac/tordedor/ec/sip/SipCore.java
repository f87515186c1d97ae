/*
 * Bridges the local entity tree to SIP over JAIN-SIP by turning entity events into SIP requests
 * and responses. initialize builds the stack, factories and a UDP provider from a properties file,
 * then registers an entity listener that handles messages, offers, answers, byes and new-entity
 * events. Dialogs are shared in a static table keyed by the remote entity's URI string, so
 * REGISTER, SUBSCRIBE, INVITE and received requests record them there, and ACK, BYE, answers and
 * PIDF forwarding look them up. Each subscription dialog gets a NotifyTask that sends presence
 * NOTIFYs on a timer until refreshes stop. initialize and setEntityContainer must both run before
 * any event is dispatched.
 */
package jp.ac.tordedor.ec.sip;

import gov.nist.javax.sip.address.SipUri;

import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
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
import javax.sip.address.URI;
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

import jp.ac.tordedor.ec.EventDispatcher;
import jp.ac.tordedor.ec.EventSource;
import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityListener;
import jp.ac.tordedor.ec.sip.pidf.PIDFData;
import jp.ac.tordedor.ec.sip.pidf.PIDFFactory;
import jp.ac.tordedor.ec.sip.pidf.PIDFFactoryImpl;

import net.sourceforge.jsdp.SessionDescription;

import org.apache.log4j.Logger;

/**
 * One shared instance; the factories, provider and container are static and set by initialize and
 * setEntityContainer, so instance methods depend on both having run.
 */
public class SipCore extends EventSource {
	/**
	 * Set only by initialize; they stay null before it, so every send path fails until then.
	 */
	private static SipProvider provider;
	private static SipListener listener;
	private static MessageFactory messageFactory;
	private static AddressFactory addressFactory;
	private static HeaderFactory headerFactory;

	/**
	 * The local container's SIP URI, set by setEntityContainer and used as the Contact of
	 * SUBSCRIBE responses.
	 */
	private SipURI uri;
	/**
	 * Checked only by the RequestEvent variant of sendResponse.
	 */
	private static boolean initialized = false;

	private static EntityContainer con;
	private static SipCore instance = new SipCore();

	public static int DEFAULT_EXPIRES = 3600;
	public static String event_package = "presence";

	/**
	 * Maps a remote entity's URI string to its latest dialog; a later put for the same URI
	 * replaces the earlier dialog.
	 */
	private static Map<String, Dialog> dialogTable = new HashMap<String, Dialog>();

	/**
	 * Passed to SipFactory.setPathName to pick the stack implementation by package prefix.
	 */
	private static final String pathname = "gov.nist";
	private static final String TRANSPORT = "udp";
	private static Logger logger = Logger.getLogger(SipCore.class);

	private PIDFFactory pidfFactory;

	/**
	 * Loads stack properties from the given file, creates the stack, a UDP listening point on
	 * hostname and sip_port, and a provider that feeds DefaultListener, then installs the event
	 * bridge.
	 */
	public static void initialize(String user_name, String hostname,
			int sip_port, String sip_config) throws SipException, IOException,
			ParseException, InvalidArgumentException, TooManyListenersException {
		SipFactory sipFactory = SipFactory.getInstance();
		sipFactory.setPathName(pathname);
		Properties prop = new Properties();
		FileInputStream fis = new FileInputStream(sip_config);
		prop.load(fis);
		fis.close();

		SipStack sipStack = null;
		sipStack = sipFactory.createSipStack(prop);

		addressFactory = sipFactory.createAddressFactory();
		// This URI is only logged; the instance's uri field comes from setEntityContainer instead.
		URI uri = addressFactory.createSipURI(user_name, hostname + ":"
				+ sip_port);
		logger.info("getHostAddress:\t" + uri.toString());

		ListeningPoint lp = sipStack.createListeningPoint(hostname, sip_port,
				TRANSPORT);

		SipProvider sipProvider = sipStack.createSipProvider(lp);
		listener = new DefaultListener();
		sipProvider.addSipListener(listener);
		provider = sipProvider;

		messageFactory = sipFactory.createMessageFactory();
		headerFactory = sipFactory.createHeaderFactory();

		EventDispatcher dispatcher = instance.getEventDispatcher();
		// Translates entity events from the dispatcher into outgoing SIP traffic.
		dispatcher.addEntityListener(new EntityListener() {
			public void receiveMessage(EntityEvent e) {
				Entity target = (Entity) e.getTarget();
				switch (e.getEventType()) {
				case MESSAGE:
					// A broadcast sends a plain-text MESSAGE to every remote entity in the
					// container that is itself a container; a failure for one target is logged and
					// the loop goes on.
					if (e.isBroadcast()) {
						Set<Entity> entities = con.getEntities();
						Iterator<Entity> iter = entities.iterator();
						for (; iter.hasNext();) {
							target = iter.next();
							if (!target.isLocal()
									&& target instanceof EntityContainer)
								try {
									Request req = instance.createRequest(
											target, con, "MESSAGE");
									req.setContent(
											e.getMessage(),
											headerFactory
													.createContentTypeHeader(
															"text", "plain"));
									provider.sendRequest(req);
								} catch (Exception e1) {
									logger.warn("Error while sending MESSAGE to "
											+ target, e1);
								}
							logger.info("Send MESSAGE to " + target.getURI());
						}
					} else {
						Entity source = (Entity) e.getSource();
						Set<TreeNode> set = con.getChildNodes();
						// A directed message goes out only from a local source to a remote target
						// that is in the container's scope, is not a direct child and is not the
						// container itself.
						if (!source.isLocal() || target.isLocal())
							return;
						if (!set.contains(target) && con.include(target)
								&& !target.equals(con)) {
							try {
								Request req = instance.createRequest(target,
										con, "MESSAGE");
								req.setContent(e.getMessage(),
										headerFactory.createContentTypeHeader(
												"text", "plain"));
								provider.sendRequest(req);
							} catch (Exception e1) {
								logger.warn("Error while sending MESSAGE to "
										+ target, e1);
							}
						} else {
							logger.info("No External Entry :"
									+ target.getURI());
						}
					}
					break;
				// INIT registers the local container with the target entity.
				case INIT:
					try {
						instance.sendRequest((Entity) e.getTarget(), "REGISTER");
					} catch (SipException se) {
						logger.error("Error while sending REGISTER to " + target.getURI());
					}
					break;
				case ACK:
					// Uses the dialog recorded for the target, normally by the INVITE; with no
					// entry the exception from the null dialog is caught and logged.
					Dialog dialog = dialogTable.get(target.getURI().toString());
					try {
						Request ack = dialog.createAck(dialog.getLocalSeqNumber());
						logger.info("Send ACK to " + dialog.getRemoteTarget());
						dialog.sendAck(ack);
					} catch (Exception e1) {
						logger.warn("Error while sending ACK", e1);
					}
					break;
				default:
				}
			}

			// Forwards the offer's SDP as an INVITE to a remote target; it always returns null, so
			// the answer arrives later as a response rather than here.
			public SessionDescription receiveOffer(EntityEvent evt) {
				Entity target = (Entity) evt.getTarget();
				if (target.isLocal())
					return null;
				Entity source = (Entity) evt.getSource();

				try {
					instance.sendRequest(evt.getSessionDescription()
							.toString(), target, source, "INVITE");
				} catch (Exception e) {
					logger.warn("Error while sending INVITE to " + target, e);
				}

				return null;
			}

			// Sends BYE inside the dialog stored for the remote target.
			public void receiveBye(EntityEvent evt) {
				Entity target = (Entity) evt.getTarget();
				if (target.isLocal())
					return;
				Entity source = (Entity) evt.getSource();
				try {
					instance.sendRequest("", target, source, "BYE");
				} catch (Exception e) {
					logger.warn("Error while sending BYE to " + target, e);
				}
			}

			// Builds a 200 OK for the stored request, with an SDP body when one is given and the
			// source as Contact, and sends it through the server transaction kept on the target's
			// dialog.
			public void receiveAnswer(EntityEvent e) {
				Entity source = (Entity) e.getSource();

				Request req = e.getRequest();
				Response res = null;
				if (req == null) return;

				try {
					res = messageFactory.createResponse(Response.OK, req);
					if (e.getSessionDescription() != null) {
						ContentTypeHeader type = headerFactory
								.createContentTypeHeader("application", "sdp");
						res.setContent(e.getSessionDescription().toString(),
								type);
					}
					Address contact_addr = addressFactory.createAddress(source
							.getURI());
					contact_addr.setDisplayName(source.getName());
					ContactHeader contact = headerFactory
							.createContactHeader(contact_addr);
					res.setHeader(contact);

					Entity target = (Entity) e.getTarget();
					String uri = target.getURI().toString();
					// The transaction comes from sendResponse answering 100 Trying, which stores
					// it as the dialog's application data.
					Dialog dialog = dialogTable.get(uri);
					ServerTransaction st = (ServerTransaction) dialog
							.getApplicationData();
					st.sendResponse(res);
					logger.info("Sending Response " + Response.OK + "(OK) to "
							+ uri);

				} catch (Exception e1) {
					logger.warn("Error while creating Response", e1);
				}
			}

			public void addedNewEntity(EntityEvent e) {
				switch (e.getEventType()) {
				// A newly registered entity is subscribed to at once.
				case REGISTER:
					Entity target = (Entity) e.getSource();
					try {
						instance.sendRequest(target, "SUBSCRIBE");
					} catch (SipException e1) {
						logger.warn("Error while sending SUBSCRIBE to "
								+ target.getURI(), e1);
					}
					break;
				case ADD:
					// The first array element is the new entity; the container's current PIDF,
					// built once per event, is sent as a MESSAGE over every other recorded dialog.
					if (e.getSource() instanceof Entity[]) {
						Entity[] entities = (Entity[]) e.getSource();
						String target_uri = entities[0].getURI().toString();

						Dialog dialog;
						Set<String> set = dialogTable.keySet();
						String pidf = instance.pidfFactory.createPIDF()
								.toString();
						for (Iterator<String> iter = set.iterator(); iter
								.hasNext();) {
							String uri = iter.next();
							if (uri.equals(target_uri))
								continue;
							dialog = dialogTable.get(uri);
							try {
								Request req = dialog.createRequest("MESSAGE");
								ClientTransaction ct = provider
										.getNewClientTransaction(req);
								req.setContent(
										pidf,
										headerFactory.createContentTypeHeader(
												"application", "pidf+xml"));
								dialog.sendRequest(ct);
								logger.info("Forwarding PIDF to :" + uri);
							} catch (Exception e1) {
								logger.error(
										"Error while sending MESSAGE message to "
												+ uri, e1);
							}
						}
					}
					break;
				// Starts the NOTIFY task for the dialog recorded when the subscriber's SUBSCRIBE
				// was answered.
				case SUBSCRIBE:
					Entity[] entities = (Entity[]) e.getSource();
					String target_uri = entities[0].getURI().toString();

					Dialog dialog = dialogTable.get(target_uri);
					try {
						instance.startNotify(target_uri, dialog);
					} catch (ParseException e2) {
						logger.warn("Error while sending NOTIFY to "
								+ target_uri, e2);
					}
					break;
				case NOTIFY:
					for (NotifyTask task : instance.tasks.values()) {
						// Marking the task alive first makes this immediate send count as a
						// refresh, so the timer does not end the subscription on its next run.
						task.refresh();
						try {
							task.sendNotify();
						} catch (Exception e1) {
							logger.warn(
									"Error while sending NOTIFY message to "
											+ con.getParent(), e1);
						}
					}

					// After notifying subscribers, the PIDF goes to every dialog except the one of
					// the entity that changed, as in ADD.
					entities = (Entity[]) e.getSource();
					target_uri = entities[0].getURI().toString();

					Set<String> set = dialogTable.keySet();
					String pidf = instance.pidfFactory.createPIDF().toString();
					for (Iterator<String> iter = set.iterator(); iter.hasNext();) {
						String uri = iter.next();
						if (uri.equals(target_uri))
							continue;
						dialog = dialogTable.get(uri);
						try {
							Request req = dialog.createRequest("MESSAGE");
							ClientTransaction ct = provider
									.getNewClientTransaction(req);
							req.setContent(
									pidf,
									headerFactory.createContentTypeHeader(
											"application", "pidf+xml"));
							dialog.sendRequest(ct);
							logger.info("Forwarding PIDF to :" + uri);
						} catch (Exception e1) {
							logger.error(
									"Error while sending MESSAGE message to "
											+ uri, e1);
						}
					}
					break;
				default:
					logger.warn("Invalid Operation");
				}
			}
		});
		// Reached only when all setup succeeded; an exception above leaves it false.
		initialized = true;
	}

	public static SipCore getInstance() {
		return instance;
	}

	/**
	 * Must run before events arrive, since sends use con and pidfFactory; the container URI must
	 * be a SipURI or the cast throws ClassCastException.
	 */
	public void setEntityContainer(EntityContainer container) {
		con = container;
		this.uri = (SipURI) con.getURI();
		pidfFactory = new PIDFFactoryImpl(con);
	}

	/**
	 * @return the local container
	 */
	public EntityContainer getEntityContainer() {
		return con;
	}

	/**
	 * Sends statelessly through the provider, without a server transaction.
	 */
	public void sendResponse(int num, Request req) throws ParseException,
			InvalidArgumentException, SipException {
		Response res = messageFactory.createResponse(num, req);
		ToHeader to = (ToHeader) res.getHeader("To");
		logger.info("Sending Response (" + num + ") to " + to.getAddress());
		provider.sendResponse(res);
	}

	/**
	 * Does nothing before initialize; otherwise answers through the event's transaction, creating
	 * one if the stack gave none.
	 */
	public void sendResponse(int num, RequestEvent evt, String sender_uri)
			throws ParseException, SipException, InvalidArgumentException {
		if (!initialized)
			return;
		Request req = evt.getRequest();
		Response res = messageFactory.createResponse(num, req);
		// Example: requested 3600 gives 3599, no Expires header gives 3600 - 1 = 3599, and 0 gives
		// max(-1, 0) = 0.
		if (req.getMethod().equals("SUBSCRIBE")) {
			prepareResponse(res);
			// answer with an expiry one second shorter than requested
			// (the default when none is given), never below zero
			ExpiresHeader expiresHeader = req.getExpires();
			int requested = (expiresHeader != null) ? expiresHeader.getExpires()
					: DEFAULT_EXPIRES;
			int expires = Math.max(requested - 1, 0);
			res.setHeader(headerFactory.createExpiresHeader(expires));
		}
		ServerTransaction st = evt.getServerTransaction();
		if (st == null) {
			st = provider.getNewServerTransaction(req);
		}
		logger.info("Sending " + req.getMethod() + " Response to " + sender_uri);
		st.sendResponse(res);

		Dialog dialog;
		// A SUBSCRIBE or NOTIFY records its dialog under the sender's URI, replacing any earlier
		// one, so startNotify and PIDF forwarding can reach it.
		if (req.getMethod().equals("SUBSCRIBE")
				|| req.getMethod().equals("NOTIFY")) {
			dialog = st.getDialog();
			dialogTable.put(sender_uri, dialog);
		} else if (num == Response.TRYING) {
			// keep the server transaction so the final answer can be sent later
			dialog = st.getDialog();
			dialogTable.put(sender_uri, dialog);
			dialog.setApplicationData(st);
		}
	}

	/**
	 * Adds a random To tag from 0 to 999998 when absent and the local URI as Contact, so
	 * setEntityContainer must have run first.
	 */
	private void prepareResponse(Response res) throws ParseException,
			InvalidArgumentException {
		ToHeader to = (ToHeader) res.getHeader("To");
		Random rand = new Random();
		// a SUBSCRIBE within its dialog (a refresh, an unsubscribe) keeps its tag
		if (to.getTag() == null)
			to.setTag(rand.nextInt(999999) + "");

		Address addr = addressFactory.createAddress(this.uri);
		ContactHeader contact = headerFactory.createContactHeader(addr);
		res.setHeader(contact);

	}

	/**
	 * Sends an out-of-dialog request from the container; factory errors are rethrown as
	 * SipException with only the message kept.
	 */
	void sendRequest(Entity target, String method) throws SipException {
		Request req = createRequest(target, con, method);
		// REGISTER carries an Expires of DEFAULT_EXPIRES and the container as Contact.
		if (method.equals("REGISTER")) {
			try {
				ExpiresHeader expires;
				expires = headerFactory.createExpiresHeader(DEFAULT_EXPIRES);
				req.setExpires(expires);

				Address contact_addr = addressFactory.createAddress(con
						.getURI());
				contact_addr.setDisplayName(con.getName());
				ContactHeader contact = headerFactory
						.createContactHeader(contact_addr);
				req.setHeader(contact);
			} catch (Exception e) {
				throw new SipException(e.getMessage());
			}
		} else if (method.equals("SUBSCRIBE")) {
			PIDFFactory pidf_fac = new PIDFFactoryImpl(con);
			PIDFData data = pidf_fac.createPIDF();
			try {
				req.setContent(data.toString(), headerFactory
						.createContentTypeHeader("application", "pidf+xml"));
				ExpiresHeader expires;
				expires = headerFactory.createExpiresHeader(DEFAULT_EXPIRES);
				req.setExpires(expires);
				EventHeader evt_header = headerFactory
						.createEventHeader(event_package);
				req.setHeader(evt_header);

				Address contact_addr = addressFactory.createAddress(con
						.getURI());
				contact_addr.setDisplayName(con.getName());
				ContactHeader contact = headerFactory
						.createContactHeader(contact_addr);
				req.setHeader(contact);
			} catch (Exception e) {
				throw new SipException(e.getMessage());
			}
		}
		ClientTransaction ct = provider.getNewClientTransaction(req);
		ct.sendRequest();
		logger.info("Sending " + method + " to " + target.getURI());

		// Any dialog the transaction created is recorded under the target URI.
		Dialog dialog = ct.getDialog();
		if (dialog != null)
			dialogTable.put(target.getURI().toString(), dialog);
	}

	/**
	 * Sends a request from source to target; message is the body for INVITE (SDP) and MESSAGE
	 * (plain text) and is ignored for other methods.
	 */
	void sendRequest(String message, Entity target, Entity source,
			String method) throws SipException, ParseException {
		String name = target.getURI().toString();

		if (method.equals("INVITE")) {
			Request req = createRequest(target, source, method);

			Address contact_addr = addressFactory.createAddress(source
					.getURI());
			ContactHeader contact = headerFactory
					.createContactHeader(contact_addr);
			req.setHeader(contact);
			req.setContent(message,
					headerFactory.createContentTypeHeader("application", "sdp"));
			ClientTransaction ct = provider.getNewClientTransaction(req);
			ct.sendRequest();

			// The dialog is stored so a later ACK, BYE or answer for this target can find it.
			dialogTable.put(name, ct.getDialog());
		} else if (method.equals("MESSAGE")) {
			Request req = createRequest(target, source, method);
			// The From display name is replaced with the source's fully qualified name; the
			// MESSAGE is sent without a transaction.
			FromHeader from = (FromHeader) req.getHeader("From");
			Address addr = addressFactory.createAddress(source.getURI());
			addr.setDisplayName(source.getFullyQualifiedName());
			from.setAddress(addr);
			req.setContent(message,
					headerFactory.createContentTypeHeader("text", "plain"));
			provider.sendRequest(req);
		} else {
			// Other methods, such as BYE, go inside the target's stored dialog; with none recorded
			// the call on the null dialog throws.
			Dialog dialog = dialogTable.get(name);
			Request req = dialog.createRequest(method);
			ClientTransaction ct = provider.getNewClientTransaction(req);
			dialog.sendRequest(ct);
		}
	}

	/**
	 * Shared source of the From tags made by createRequest.
	 */
	Random rand = new Random();
	/** the NOTIFY task of each subscription dialog */
	private Map<Dialog, NotifyTask> tasks = new ConcurrentHashMap<Dialog, NotifyTask>();

	/**
	 * Builds a fresh request: To without a tag, From with a random tag from 0 to 99999999, CSeq 1,
	 * a new Call-ID, Max-Forwards 70 and one Via for the UDP listening point; the Request-URI is
	 * the target's URI.
	 */
	private Request createRequest(Entity target, Entity source, String method)
			throws SipException {
		Address toAddress = addressFactory.createAddress(target.getURI());
		String transport = "udp";
		String branch = null;
		String fromTag = rand.nextInt(100000000) + "";

		try {
			ToHeader to = headerFactory.createToHeader(toAddress, null);
			Address fromAddress = addressFactory
					.createAddress(source.getURI());
			fromAddress.setDisplayName(source.getName());

			FromHeader from = headerFactory.createFromHeader(fromAddress,
					fromTag);

			CSeqHeader cSeq = headerFactory.createCSeqHeader(1L, method);
			CallIdHeader callId = provider.getNewCallId();
			MaxForwardsHeader maxForwards = headerFactory
					.createMaxForwardsHeader(70);
			ArrayList<ViaHeader> viaHeaders = new ArrayList<ViaHeader>();
			// Works because initialize creates only a UDP listening point.
			String ipAddr = provider.getListeningPoint(transport)
					.getIPAddress();
			int port = provider.getListeningPoint(transport).getPort();

			ViaHeader viaHeader = headerFactory.createViaHeader(ipAddr, port,
					transport, branch);
			viaHeaders.add(viaHeader);

			Request req = messageFactory.createRequest(to.getAddress().getURI(),
					method, callId, cSeq, from, to, viaHeaders, maxForwards);
			return req;
		} catch (Exception e) {
			throw new SipException(e.getMessage());
		}
	}

	/**
	 * The task's target is looked up in the container by the subscriber's URI string; the first
	 * NOTIFY goes out after one second.
	 */
	void startNotify(String sender_name, Dialog dialog) throws ParseException {
		logger.info("Start NotifyTask to:" + sender_name);
		NotifyTask task = new NotifyTask(dialog);
		task.target = con.getEntity(sender_name);
		// a SUBSCRIBE that refreshes the dialog replaces its task
		NotifyTask old = tasks.put(dialog, task);
		if (old != null)
			old.timer.cancel();
		task.start();
	}

	/**
	 * Ends a subscription (an unsubscribe) as an expiry does: the subscriber
	 * is removed and the NOTIFY task of its dialog stopped.
	 */
	void stopNotify(String sender_name) {
		// Finds the task through the dialog recorded for the subscriber and stops it; a dialog
		// without a task leaves nothing to stop.
		NotifyTask task = tasks.get(dialogTable.get(sender_name));
		if (task != null)
			task.stop();
	}

	/**
	 * @param dialog the subscription dialog whose NOTIFY was answered
	 */
	public void refresh(Dialog dialog) {
		NotifyTask task = tasks.get(dialog);
		if (task != null)
			task.refresh();
	}

	/**
	 * Periodically sends NOTIFY over the subscription dialog; if no refresh
	 * arrived since the last run, the entity is removed instead and the task
	 * stops.
	 */
	private class NotifyTask extends TimerTask {
		/**
		 * The subscriber that stop removes from the container.
		 */
		private Entity target = null;
		private static final String eventPackage = "presence";

		private PIDFData temp = null;
		private Dialog dialog;
		/**
		 * Set by the constructor and refresh, cleared after each NOTIFY; a run that finds it false
		 * ends the subscription instead of sending.
		 */
		private boolean alive = false;
		private Timer timer;
		Address fromAddress;

		public NotifyTask(Dialog dialog) throws ParseException {
			this.dialog = dialog;
			this.alive = true;

			fromAddress = addressFactory.createAddress(con.getURI());
			fromAddress.setDisplayName(con.getName());
		}

		public void start() {
			// Each task owns a daemon timer, so pending NOTIFYs never keep the JVM running.
			timer = new Timer(true);
			// Period in milliseconds: 3600 * 1000 = 3,600,000, one NOTIFY per expiry interval.
			timer.schedule(this, 1000L, DEFAULT_EXPIRES * 1000);
		}

		@Override
		public void run() {
			try {
				sendNotify();
			} catch (Exception e) {
				logger.warn("Error occure, remove Entity :" + this.target, e);
				stop();
			}
		}

		/**
		 * Builds a NOTIFY inside the dialog, sends it if a refresh came since the last send and
		 * stops the task otherwise.
		 */
		public void sendNotify() throws SipException, ParseException {
			Request notify = null;
			notify = dialog.createRequest("NOTIFY");
			SubscriptionStateHeader state = headerFactory
					.createSubscriptionStateHeader("Active");
			EventHeader event = headerFactory
					.createEventHeader(eventPackage);

			PIDFData pidf = pidfFactory.createPIDF();
			// State, Event and the PIDF body are added only when the new PIDF differs from temp,
			// or temp is null.
			if (temp == null || !temp.equals(pidf)) {
				ContentTypeHeader contentType = headerFactory
						.createContentTypeHeader("application", "pidf+xml");
				notify.addHeader(state);
				notify.addHeader(event);

				notify.setContent(pidf.toString(), contentType);
			}

			ClientTransaction ct = provider.getNewClientTransaction(notify);
			// Trace: start sets alive, run one sends and clears it; a refresh before run two lets
			// it send again, and no refresh makes run two stop the task.
			if (alive) {
				logger.info("Sending NOTIFY to " + this.dialog.getRemoteTarget());
				dialog.sendRequest(ct);
				alive = false;
			} else {
				logger.info("Expires out, remove Entity" + this.target);
				stop();
			}
		}

		/** removes the subscriber and ends this task */
		void stop() {
			con.removeChild(this.target);
			tasks.remove(dialog);
			timer.cancel();
		}

		public void refresh() {
			alive = true;
		}
	}

	/**
	 * Uses the address factory once initialize has run; before that it parses the string by hand.
	 */
	public URI createURI(String temp) {
		try {
			URI uri;
			if (addressFactory != null)
				uri = addressFactory.createURI(temp);
			else {
				uri = null;
				SipUri s_uri = new SipUri();
				// Splitting on @ and colon, "sip:user@host:5060" yields sip, user, host and 5060;
				// missing tokens throw NoSuchElementException and a non-numeric port
				// NumberFormatException.
				StringTokenizer stToken = new StringTokenizer(temp, "@:");
				String scheme = stToken.nextToken();
				if (scheme.equals("sip") || scheme.equals("pres")) {
					String user = stToken.nextToken();
					String host = stToken.nextToken();
					int port = Integer.parseInt(stToken.nextToken());
					s_uri.setUser(user);
					s_uri.setHost(host);
					s_uri.setPort(port);
					uri = s_uri;
				} else {
					// Only sip and pres schemes are accepted; a ParseException from the factory
					// makes the method return null instead.
					throw new IllegalArgumentException("Bad uri scheme :"
							+ scheme);
				}
			}
			return uri;
		} catch (ParseException e) {
		}
		return null;
	}

	/**
	 * Has an empty body, so its arguments are not used.
	 */
	public void init(EntityContainer parent, Properties prop) throws Exception {
	}
}
