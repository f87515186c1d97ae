/*
 * Sets up a container with two entities, one that records the messages it receives and a
 * ButtonEntity, then calls the button's press method through reflection and checks what the
 * recording entity got.
 */
package jp.ac.tordedor.ec.entity.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEvent;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.sip.SipCore;

import org.junit.Test;

public class ButtonEntityTest {

	/**
	 * A press of the button (what its window's button calls; the window
	 * itself is not opened here) reaches the container's other entities.
	 */
	@Test
	public void aPressReachesTheOtherEntities() throws Exception {
		EntityContainer con = new EntityContainerImpl("node");
		con.setURI(SipCore.getInstance().createURI("sip:node@127.0.0.1:5060"));
		TupleSpaceAdapter.getInstance().addEntityListener(con);

		// Final, so the anonymous entity below can add to it; only that entity records, so the
		// button's own events never land here.
		final List<EntityEvent> received = new ArrayList<EntityEvent>();
		Entity other = new EntityImpl("other") {
			public void receiveMessage(EntityEvent e) {
				received.add(e);
			}
		};
		ButtonEntity button = new ButtonEntity();
		button.setName("button");
		for (Entity e : new Entity[] { other, button }) {
			// as Main adds the entities of entities.xml
			e.setParent(con);
			e.setURI(SipCore.getInstance().createURI(
					"sip:" + e.getName() + "@127.0.0.1:5060"));
			con.addEntity(e);
		}

		// getDeclaredMethod finds a method declared on ButtonEntity itself, taking no arguments;
		// setAccessible lets invoke reach it even though it is not public.
		Method press = ButtonEntity.class.getDeclaredMethod("dispatchEvent");
		press.setAccessible(true);
		press.invoke(button);

		assertEquals(1, received.size());
		assertEquals("Push Button!", received.get(0).getMessage());
		assertSame(button, received.get(0).getSource());
	}
}
