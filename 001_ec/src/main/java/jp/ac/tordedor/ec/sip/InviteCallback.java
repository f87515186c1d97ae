/*
 * Receives an entity's SDP answer along with the event that carried the INVITE.
 */
package jp.ac.tordedor.ec.sip;

import javax.sdp.SessionDescription;

import jp.ac.tordedor.ec.entity.EntityEvent;

public interface InviteCallback {
	public void receiveAnswer(SessionDescription sdp, EntityEvent event);
}
