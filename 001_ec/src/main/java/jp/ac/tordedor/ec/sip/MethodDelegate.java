/*
 * Handles one SIP request method; forward returns a success flag.
 */
package jp.ac.tordedor.ec.sip;

import javax.sip.RequestEvent;

interface MethodDelegate {
	public boolean forward(RequestEvent evt);
}
