/*
 * Handles SIP SUBSCRIBE requests for the presence event package. forward checks the Event and
 * Expires headers, looks up the notifier named in To, passes it a SUBSCRIBE event and answers with
 * a SIP response. Each accepted pair is stored in a shared map under "notifier URI, space,
 * subscriber URI". Its Subscriber sleeps out the expiry on its own executor, then sends REMOVE and
 * drops the entry. A repeated SUBSCRIBE for the pair restarts that timer rather than adding
 * another.
 */
package jp.ac.tordedor.ec.sip;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sip.RequestEvent;
import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.parsers.ParserConfigurationException;

import jp.ac.tordedor.ec.entity.AbstractEntity;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

class SubscribeDelegate implements MethodDelegate {

  /**
   * Used by checkExpiresHeader as an exclusive lower bound, in seconds.
   */
  public static int MIN_EXPIRES = 5;
  private static final String[] acceptPackages = {"presence"};


  private static Log logger = LogFactory.getLog(SubscribeDelegate.class);

  private static SipCore core;

  private static EntityContainer container;

  // changed by the SIP thread and by each subscription's timer
  private Map<String, Subscriber> subscribers = Collections.synchronizedMap(new HashMap<String, Subscriber>());

  /**
   * Each construction reassigns the static core and container that forward relies on, so one
   * instance must exist before forward runs.
   */
  public SubscribeDelegate() throws ParserConfigurationException,
      SAXException {
    core = SipCore.getInstance();
    container = EntityContainerImpl.getInstance();
  }

  @Override
  public boolean forward(RequestEvent evt) {
    Request req = evt.getRequest();
    try {
      EventHeader event = (EventHeader) req.getHeader(EventHeader.NAME);
      if (!checkEventHeader(event)) {
        logger.warn("Bad event.");
        // send 489 response.
        core.sendResponse(Response.BAD_EVENT, req);
        return false;
      }
      ExpiresHeader expires = (ExpiresHeader) req.getHeader(ExpiresHeader.NAME);
      if (expires == null) {
        // no Expires: the default expiry
        expires = SipFactory.getInstance().createHeaderFactory().createExpiresHeader(SipCore.DEFAULT_EXPIRES);
      }
      if (!checkExpiresHeader(expires)) {
        logger.warn("Interval is too brief.");
        // send 423 response.
        core.sendResponse(Response.INTERVAL_TOO_BRIEF, req);
        return false;
      }
      ToHeader to = (ToHeader) req.getHeader(ToHeader.NAME);
      SipURI uri = (SipURI) to.getAddress().getURI();
      Entity target = container.getEntity(uri.toString());

      ContactHeader contact = (ContactHeader) req
          .getHeader(ContactHeader.NAME);
      Address addr = contact.getAddress();
      SipURI sourceURI = (SipURI) contact.getAddress().getURI();
      Entity source = new EntityImpl(sourceURI);

      if (target == null) {
        // unknown target.(NOT FOUND)
        core.sendResponse(Response.NOT_FOUND, req);
        return false;
      }
      // 認証して
      if (!isAuthorized(req)) {
        // 認証失敗なら
        // 401 Unauthorized を返す
        core.sendResponse(Response.UNAUTHORIZED, req);
        return false;
      }

      // send a SUBSCRIBE event to a module.
      EntityEvent ee =
              new EntityEvent(target, source, EntityEvent.EventType.SUBSCRIBE);

      ((AbstractEntity) target).handleEvent(ee);

      // one subscription per notifier and subscriber; Expires 0 ends it, a refresh starts no new NOTIFY loop
      String uri_str = uri.toString() + " " + sourceURI;
      // A NOTIFY loop starts only for a pair not yet stored with a nonzero expiry; Expires 0 on an
      // unknown pair stores nothing yet still gets a 200.
      boolean notify = !subscribers.containsKey(uri_str) && expires.getExpires() > 0;
      if (subscribers.containsKey(uri_str)) {
        Subscriber subscriber = subscribers.get(uri_str);
        // Setting expire to 0 here makes the restarted timer fire at once, which is how Expires 0
        // ends a stored subscription.
        subscriber.expire = expires.getExpires();
        subscriber.refresh();
      } else if (notify) {
        // register
        Subscriber subscriber = new Subscriber(expires.getExpires(), target, source);
        subscribers.put(uri_str, subscriber);
        if (target instanceof AbstractEntity)
          ((AbstractEntity) target).addSubscriber(source);
      }

      // if everything ok, send a 200 response.
      core.sendResponse(Response.OK, evt, addr.getURI().toString());
      // send notification to the destination
      if (notify && target instanceof AbstractEntity)
        ((AbstractEntity) target).startNotify(source);

    } catch (Exception e) {
      logger.warn("Error while send a response.", e);
      return false;
    }
    return true;
  }

  private boolean isAuthorized(Request req) {
    // 認証が終わったと仮定して
    return true;
  }

  private boolean checkExpiresHeader(ExpiresHeader expires) {
    int expire = expires.getExpires();
    // Accepts 0 or anything above MIN_EXPIRES; with the value 5, an expiry of 3 or 5 gets 423
    // while 0 or 6 passes.
    return (expire > MIN_EXPIRES || expire == 0);
  }

  private boolean checkEventHeader(EventHeader header) {
    // Matching is exact and case-sensitive against acceptPackages.
    String type = header.getEventType();
    for (String str : acceptPackages) {
      if (str.equals(type)) return true;
    }
    return false;
  }

  /**
   * Timer for one stored subscription, run on its own executor so forward returns without waiting
   * for it.
   */
  class Subscriber implements Runnable {

    int expire;
    Entity target;
    Entity source;
    ExecutorService ex = Executors.newSingleThreadExecutor();
    Thread th;

    public Subscriber(int expire, Entity listener, Entity source) {
      this.expire = expire;
      this.source = source;
      // For any other entity type no timer is started and target stays null.
      if (listener instanceof AbstractEntity) {
        this.target = listener;
        this.ex.execute(this);
        // its thread ends with the timer
        this.ex.shutdown();
      }
    }

    @Override
    public void run() {
      try {
        // Expiry is in seconds, so Expires 60 sleeps 60000 ms before the subscription is ended.
        Thread.sleep(expire * 1000);
        EntityEvent evt = new EntityEvent(target, source, EntityEvent.EventType.REMOVE);
        ((AbstractEntity) target).handleEvent(evt);
        ((AbstractEntity) target).removeSubscriber(source);
        // The key is rebuilt from the entities' URIs and must equal the one forward stored for the
        // entry to be removed.
        SubscribeDelegate.this.subscribers.remove(target.getURI() + " " + source.getURI());
      } catch (InterruptedException e) {
        // cancelled by refresh
      }
    }

    public void refresh() {
      // shutdownNow interrupts the sleeping run, which exits through the catch without sending
      // REMOVE; the same Subscriber is then rescheduled with its current expire.
      ex.shutdownNow();
      // a shut down executor rejects new tasks, so restart the timer on a fresh one
      ex = Executors.newSingleThreadExecutor();
      ex.execute(this);
      ex.shutdown();
    }

  }

}
