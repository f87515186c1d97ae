/*
 * Holds one PIDF presence tuple and writes it out as XML element text. The tuple carries an id, a
 * basic status, an optional contact with priority, notes, free-form extension elements and a
 * timestamp. Notes and extensions start null and are created on the first add, so toString and
 * getExtension must allow for their absence. toString emits the status first, then extensions,
 * contact, notes and timestamp, with each element line ending in CRLF.
 */
package jp.ac.tordedor.ec.sip.pidf;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.sip.address.URI;

public class Tuple {
  public String id = "";
  public Status status = new Status();
  // 100.0f marks a priority that was never set
  private float priority = 100.0f;
  public enum Basic {OPEN, CLOSE}
  List<String> notes;
  Hashtable<String, String> extension;
  public URI contact;
  public String timestamp;

  /**
   * Null notes are dropped, and the list is created only when the first real note arrives.
   */
  public void addNote(String s) {
    if(s == null) {
      return;
    }
    if(notes == null){
      notes = new ArrayList<String>();
    }
    notes.add(s);
  }

  public String toString() {
    StringBuilder stBuffer = new StringBuilder();
    stBuffer.append(status.toString());
    {
      if (extension != null) {
        // Hashtable enumeration order is unspecified, so extension elements may not come out in
        // insertion order.
        Enumeration keys = extension.keys();
        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
          String value = extension.get(key);
          stBuffer.append("<" + key + ">");
          stBuffer.append(value);
          stBuffer.append("</" + key + ">\r\n");
        }
      }
    }

    if (contact != null) {
      // An unset priority gives a bare <contact>, while after setPriority(0.5f) this writes
      // <contact priority="0.5">.
      if (priority == 100.0f) {
        stBuffer.append("<contact>");
      } else {
        stBuffer.append("<contact priority=");
        stBuffer.append( '"'); // <- priority
        stBuffer.append(priority);
        stBuffer.append( '"');
        stBuffer.append(">");
      }
      stBuffer.append(contact.toString());
      stBuffer.append("</contact>\r\n");
    }
    if (notes != null) {
      for (String st : notes) {
       stBuffer.append("<note>");
       stBuffer.append(st);
       stBuffer.append("</note>\r\n");
      }
    }
    // An empty timestamp is treated the same as an absent one.
    if (timestamp != null && !timestamp.equals("")) {
      stBuffer.append("<timestamp>");
      stBuffer.append(timestamp);
      stBuffer.append("</timestamp>\r\n");
    }
    return stBuffer.toString();
  }

  public void putExtension(String key, Object obj) {
    if(extension == null) {
      extension = new Hashtable<String, String>();
    }
    // Values are kept as strings, and a null obj throws NullPointerException here, as does a null
    // key in Hashtable.
    extension.put(key, obj.toString());
  }

  public Object getExtension(String key) {
    if(extension == null) {
      // Fails until at least one extension has been put, instead of returning null.
      throw new NullPointerException("Extension is null!");
    }
    return extension.get(key);
  }

  class Status {
    Basic basic = Basic.OPEN;

    public String toString() {
      StringBuilder stBuffer = new StringBuilder();
      stBuffer.append("<status>\r\n\t<basic>");
      switch (status.basic) {
        case OPEN:
          stBuffer.append("OPEN");
          break;
        case CLOSE:
          // The CLOSE value is written as the text CLOSED.
          stBuffer.append("CLOSED");
          break;
      }
      stBuffer.append("</basic>\r\n");
      stBuffer.append("</status>\r\n");
      return stBuffer.toString();
    }
  }

  public float getPriority() {
    return this.priority;
  }

  public void setPriority(float priority) {
    // Out-of-range values are reported on stderr and ignored, so the previous priority, possibly
    // the 100.0f sentinel, stays in place.
    if (priority < 0.0f || priority > 1.0f) {
      System.err.println("Priority must be between 0.0 to 1.0.");
      return;
    }
    this.priority = priority;
  }
}
