/*
 * Registers under the keyword "test", which ButtonEntity searches for, and prints each message it
 * receives. main starts the SIP core and the DHT, adds this entity and a ButtonEntity, then reads
 * one line from standard input and sends it to the first entity found for "test".
 */
package jp.ac.tordedor.ec.entity.test;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import jp.ac.tordedor.ec.EntityCollaborator;
import jp.ac.tordedor.ec.entity.AbstractEntity;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;

public class TestEntity extends AbstractEntity {
	
	public TestEntity() {
		addKeyword("test");
	}
	
	@Override
	public void receiveMessage(EntityEvent evt) {
		String msg = evt.getMessage();
		System.out.println(new StringBuilder().append("Receive :").append(msg).toString());
	}
	

	public static void main(String[] args) {
		EntityCollaborator ec = EntityCollaborator.getInstance();
		TestEntity test = new TestEntity();
		
		try {
			ec.initiateSipCore(5060);
			ec.initiateDHT();
			ec.addEntity(test);
			ec.addEntity(new ButtonEntity());
			BufferedReader d = new BufferedReader(new InputStreamReader(System.in));
			String line = d.readLine();
			Entity[] entities = ec.searchEntities("test");
			// With no match the line is dropped; otherwise only the first result receives it.
			if(entities.length != 0) {
				test.sendMessage(line, entities[0]);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

}
