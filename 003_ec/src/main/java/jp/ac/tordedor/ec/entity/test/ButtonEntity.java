/*
 * Opens a Swing window with a text field above a Send Message button, and each click sends the
 * field's text to every entity the shared EntityCollaborator returns for the keyword "test". main
 * starts the SIP core on port 5060 and the DHT on port 3998, taking the interface from the first
 * argument or "lo0", then registers a new ButtonEntity.
 */
package jp.ac.tordedor.ec.entity.test;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import jp.ac.tordedor.ec.EntityCollaborator;
import jp.ac.tordedor.ec.entity.AbstractEntity;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityEvent;

public class ButtonEntity extends AbstractEntity {

	JButton button;
	JTextField field;
	
	public ButtonEntity() {
		JFrame frame = new JFrame("ButtonEntity");
		frame.setLayout(new GridLayout(2,0));
		button = new JButton("Send Message");
		button.addActionListener(new ActionListener() {
			
			public void actionPerformed(ActionEvent evt) {
				String msg = field.getText();
				EntityCollaborator ec = EntityCollaborator.getInstance();
				// The search runs again on every click, so entities registered after the window
				// opened are reached too; an empty result sends nothing.
				Entity[] entities = ec.searchEntities("test");
				for(Entity entity : entities) {
					sendMessage(msg, entity);
				}
			}
		});
		field = new JTextField();
		frame.add(field);
		frame.add(button);
		frame.pack();
		frame.setVisible(true);
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
	}
	
	@Override
	public void receiveMessage(EntityEvent evt) {

		
	}
	
	public static void main(String[] args) {
		try {
			EntityCollaborator ec = EntityCollaborator.getInstance(args.length > 0 ? args[0] : "lo0");
			ec.initiateSipCore(5060);
			ec.initiateDHT(3998);
			ec.addEntity(new ButtonEntity());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
