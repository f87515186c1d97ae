package jp.ac.tordedor.ec.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import jp.ac.tordedor.ec.sip.SipCore;

import org.junit.Test;

/**
 * Program B's containers and entities in one JVM, as Main and the SIP
 * delegates make them, without SIP.
 */
public class EntityContainerImplTest {

	private static <E extends Entity> E at(E e, String user) {
		e.setURI(SipCore.getInstance().createURI("sip:" + user + "@127.0.0.1:5060"));
		return e;
	}

	/** A removed entity is no child any more: a message to the container passes it by. */
	@Test
	public void aRemovedEntityGetsNoMoreMessages() {
		final List<String> got = new ArrayList<String>();
		EntityContainer c = at(new EntityContainerImpl("c"), "c");
		Entity e = at(new EntityImpl("e") {
			public void receiveMessage(EntityEvent evt) {
				got.add(evt.getMessage());
			}
		}, "e");
		// The entity is both given its parent and added, as in the other tests, and only then
		// removed.
		e.setParent(c);
		c.addEntity(e);
		c.removeChild(e);
		c.receiveMessage(new EntityEvent("hi", c, e, EntityEvent.EventType.MESSAGE));
		assertEquals(new ArrayList<String>(), got);
	}

	/** A container with a parent finds a container registered with it. */
	@Test
	public void aContainerWithAParentFindsARegisteredContainer() {
		EntityContainer c = at(new EntityContainerImpl("c"), "c");
		c.setParent(at(new EntityContainerImpl("p"), "p"));
		EntityContainer r = at(new EntityContainerImpl("r"), "r");
		// The registration arrives as an event carrying r; the lookup afterwards is by r's URI
		// string.
		c.addedNewEntity(new EntityEvent(r));
		assertSame(r, c.getContainer(r.getURI().toString()));
	}

	/** An entity without a URI prints, and is unequal to one with a URI. */
	@Test
	public void anEntityWithoutAUriPrintsAndCompares() {
		Entity lamp = new EntityImpl("lamp");
		assertNotNull(lamp.toString());
		// Comparing with an entity that has no URI must give false, not throw.
		assertFalse(at(new EntityImpl("lamp"), "lamp").equals(lamp));
	}

	/**
	 * A node includes its descendants, not a node whose qualified name holds
	 * its own (container names are host addresses, dots and all).
	 */
	@Test
	public void includesItsDescendantsOnly() {
		Entity host = new EntityImpl("192.0.2");
		Entity child = new EntityImpl(host);
		child.setName("lamp");
		assertTrue(host.include(new EntityImpl(child)));
		assertFalse(host.include(new EntityImpl("192.0.2.2")));
	}
}
