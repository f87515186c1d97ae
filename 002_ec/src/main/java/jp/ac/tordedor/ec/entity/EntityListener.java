package jp.ac.tordedor.ec.entity;

import java.util.EventListener;

import net.sourceforge.jsdp.SessionDescription;

/**
 * EntityListener is an interface class which treats an event from 
 * EntityEvent. This class extends from EventListener.
 * 
 * <strong>Classes which implement me </strong><br>
 * -Entity (TreeNode)
 * -EntityContainer (TreeNode)
 * 
 * 
 */

public interface EntityListener extends EventListener{
	
	public void receiveMessage(EntityEvent evt);
	
	/**
	 * The dispatcher ignores this return value. EntityContainerImpl always returns null and sends
	 * the answer as an ANSWER event.
	 */
	public SessionDescription receiveOffer(EntityEvent evt);
	
	public void receiveAnswer(EntityEvent evt);

	public void receiveBye(EntityEvent evt);
	
	/**
	 * The dispatcher calls this for ADD, REGISTER, SUBSCRIBE and NOTIFY events.
	 */
	public void addedNewEntity(EntityEvent evt);


}
