/*
 * Delivers an EntityEvent from one container to its child nodes and possibly its parent, recording
 * each child recipient in the event's vias. send returns true if any node received the event.
 */
package jp.ac.tordedor.ec.test;

import java.util.Iterator;
import java.util.Set;

import jp.ac.tordedor.ec.Connector;
import jp.ac.tordedor.ec.TreeNode;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityException;
import jp.ac.tordedor.ec.entity.EntityListener;

public class DefaultConnector
    implements Connector {

  EntityContainer con;

  public DefaultConnector(EntityContainer con) {
    this.con = con;
  }

  public void setEntityContainer(EntityContainer con) {
    this.con = con;
  }

  /**
   * The container must be set, since its children are read before the null-target check.
   */
  public boolean send(EntityEvent evt) throws EntityException {
    boolean b = false;
    EntityListener target = evt.getTarget();
    Set<TreeNode> set = con.getChildNodes();

    if (target == null) {
      throw new EntityException("Target is null");
    }

    // If the target is a container that includes this one, every child not yet in the vias gets
    // the event. Otherwise the target child and all child containers get it, with no vias check.
    if (target instanceof EntityContainer &&
        ((TreeNode) target).include(con)) {

      // deliver to every child the event has not passed through yet
      for (TreeNode handler : set) {
        boolean skip = false;
        Iterator iterator = evt.getVias().iterator();
        while (iterator.hasNext()) {
          EntityListener via = (EntityListener) iterator.next();
          if (handler.equals(via)) {
            skip = true;
          }
        }
        if (!skip) {
          EntityListener item = (EntityListener) handler;
          // The recipient is added to the vias before receiveMessage, so it is already recorded
          // while its handler runs.
          evt.addVia(item);
          item.receiveMessage(evt);
          b = true;
        }
      }
    } else {
      for (TreeNode handler : set) {
        if (handler.equals(target) || handler instanceof EntityContainer) {
          EntityListener item = (EntityListener) handler;
          evt.addVia(item);
          item.receiveMessage(evt);
          b = true;
        }
      }
    }

    TreeNode parent = con.getParent();
    if (parent != null) {
      // A parent of another type throws ClassCastException here, and the parent receives the event
      // only when it is the target and not yet a via.
      EntityContainer temp = (EntityContainer) parent;
      boolean skip = false;
      Iterator iterator = evt.getVias().iterator();
      while (iterator.hasNext()) {
        EntityListener via = (EntityListener) iterator.next();
        if (temp.equals(via)) {
          skip = true;
        }
      }
      if (!skip && target.equals(temp)) {
        temp.receiveMessage(evt);
        b = true;
      }
    }
    return b;
  }
}
