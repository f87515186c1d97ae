package jp.ac.tordedor.ec.entity.test;

import java.awt.Component;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Runs ButtonEntity's main (args handed on), then for each line on standard input
 * types it into the window's field and presses its button, as a user would.
 */
public class ButtonPress {

	public static void main(String[] args) throws Exception {
		ButtonEntity.main(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			for (Frame frame : Frame.getFrames()) {
				if (frame.getTitle().equals("ButtonEntity")) {
					// parts[0] is cast to the field and parts[1] to the button, so the content
					// pane must keep that component order or the casts fail.
					final Component[] parts = ((JFrame) frame).getContentPane().getComponents();
					final String text = line;
					// Swing components are touched only on the event thread, and invokeAndWait
					// makes the next line wait until this click has run.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							((JTextField) parts[0]).setText(text);
							((JButton) parts[1]).doClick();
						}
					});
				}
			}
		}
	}
}
