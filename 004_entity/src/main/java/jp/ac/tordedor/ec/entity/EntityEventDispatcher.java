/*
 * Keeps a single process-wide list of entity listeners and passes each event to all of them in
 * registration order. The callback follows the event type: REGISTER, ADD, SUBSCRIBE and NOTIFY go
 * to addedNewEntity; OFFER, ANSWER and BYE go to their receive methods; MESSAGE and any other type
 * go to receiveMessage.
 */
package jp.ac.tordedor.ec.entity;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import jp.ac.tordedor.ec.EventDispatcher;

public class EntityEventDispatcher implements EventDispatcher {
  
  private static EntityEventDispatcher instance = new EntityEventDispatcher();
  /**
   * A listener added twice is called twice for each event.
   */
  private List<EntityListener> listeners = new Vector<EntityListener>();
  private EntityEventDispatcher() {}
  
  public static EntityEventDispatcher getInstance() {
    return instance;
  }
  
  public void addEntityListener(EntityListener listener) {
    listeners.add(listener);
  }
  
  public void dispatchEvent(EntityEvent evt) {
    for(Iterator<EntityListener> it = listeners.iterator(); it.hasNext();) {
      EntityListener listener = it.next();

      switch(evt.getEventType()) {
      case MESSAGE:
        listener.receiveMessage(evt);
        break;
      case REGISTER:
        listener.addedNewEntity(evt);
        break;
      case OFFER:
        // The session description returned by receiveOffer is discarded here.
        listener.receiveOffer(evt);
        break;
      case ADD:
        listener.addedNewEntity(evt);
        break;
      case ANSWER:
        listener.receiveAnswer(evt);
        break;
      case BYE:
        listener.receiveBye(evt);
        break;
      case SUBSCRIBE:
        listener.addedNewEntity(evt);
        break;
      case NOTIFY:
        listener.addedNewEntity(evt);
        break;
      default:
        listener.receiveMessage(evt);
      
      }
    }
  }
  
}
