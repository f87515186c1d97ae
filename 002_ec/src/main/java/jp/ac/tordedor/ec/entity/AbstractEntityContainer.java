package jp.ac.tordedor.ec.entity;

import javax.sip.address.Address;

/**
 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 * AbstractContainer is implementation of EntityContainer interface.
 * Entities can register name, appropritate location of themselves, 
 * also they register other Entities. When they do so, they can get
 * each others' information.
 * 
 * EntityContainer network has tree structure. subEntities information
 * affiliates with upper side.
 * 
 * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
 * <strong>class invatiant</strong> <br>
 * <br>
 * contains subClass of EntityContainer. <br>
 * subEntities use "message" method.<br>
 * root Entities have no parent class, but child Entities always
 * point their parent class.
 * 
 */

abstract class AbstractEntityContainer implements EntityContainer, EntityListener {
	
	private String location;
	private Address address;
	/**
	 * prev links to the parent container and next to a single child container, so each container
	 * points to at most one child.
	 */
	protected AbstractEntityContainer prev;
	protected AbstractEntityContainer next;
	
	/**
	 * Initialize method. Prepare for each member variables.
	 * 
	 */
	protected abstract void init();

	
	/**
	 * add Entity to List which this container director.
	 * when new Entity is registered, each Entities who are in just under, notice knowledge of
	 * new Entity name.
	 * 
	 * @param entity
	 */
	
	public abstract void addEntity(Entity entity);
	
	
	public Address getAddress() {
		return address;
	}


	public void setAddress(Address address) {
		this.address = address;
	}


	public void setLocation(String location){
		this.location = location;
	}

	/**
	 * True only after setchildContainer has been given a non-null container.
	 */
	public boolean hasChildContainer() {
		if(next != null){
			return true;
		}
		return false;
	}


	/**
	 * Root containers have no prev, so this returns false for them; child containers return true
	 * once setParentContainer has run.
	 */
	public boolean hasParentContainer(){
		if(prev != null){
			return true;
		}
		return false;
	}
	
	public void setchildContainer(AbstractEntityContainer c){
		next = c;
	}


	public AbstractEntityContainer getParentContainer() {
		return prev;
	}


	public void setParentContainer(AbstractEntityContainer prev) {
		this.prev = prev;
	}

}
