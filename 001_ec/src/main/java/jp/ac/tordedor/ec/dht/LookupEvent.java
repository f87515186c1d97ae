/*
 * Outcome of a peer lookup, SUCCESS or FAIL, with the peer's address on success.
 */
package jp.ac.tordedor.ec.dht;

import java.net.InetAddress;
import java.util.EventObject;

public class LookupEvent extends EventObject {

	/**
	 * Zero until setStatus runs, which matches neither constant, so dispatchEvent calls no
	 * callback for it.
	 */
	private int status;
	public final static int SUCCESS = 1;
	public final static int FAIL = 2;
	private InetAddress addr;

	public LookupEvent(Object source) {
		super(source);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setPeerAddress(InetAddress addr) {

		this.addr = addr;
	}

	public InetAddress getPeerAddress() {

		return this.addr;
	}
}
