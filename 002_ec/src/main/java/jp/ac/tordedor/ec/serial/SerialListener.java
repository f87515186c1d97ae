/*
 * Callback that SerialManager invokes once per parsed reading, after storage.
 */
package jp.ac.tordedor.ec.serial;

import java.util.EventListener;

public interface SerialListener extends EventListener {

	public void serialPerformed(SerialEvent e);
}
