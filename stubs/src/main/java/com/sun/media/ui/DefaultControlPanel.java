/*
 * Stand-in for the control panel of the JMF jar (com.sun.media.ui.DefaultControlPanel),
 * whose code calls Component.getPeer(), a method that Java 9 removed: on this JDK the
 * original throws NoSuchMethodError as soon as its window is shown. JMF's players
 * make it for getControlPanelComponent(); this one has a play and a stop button.
 * It takes the original's place because the stubs jar stands before the JMF jar on
 * the class path.
 */
package com.sun.media.ui;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.Player;

/**
 * Starts and stops a player.
 */
public class DefaultControlPanel extends Panel implements ActionListener {

	private static final long serialVersionUID = 1L;

	private final Player player;

	public DefaultControlPanel(Player player) {
		super(new FlowLayout());
		this.player = player;
		for (String name : new String[] { "play", "stop" }) {
			Button button = new Button(name);
			button.addActionListener(this);
			add(button);
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("play")) {
			player.start();
		} else {
			player.stop();
		}
	}

	public void dispose() {
		removeAll();
	}
}
