/*
 * Stand-in for the NIST JAIN-SIP trace viewer (tools.tracesviewer), which no
 * registry serves. Instead of fetching the traces over RMI, it reads the
 * server log the running stack writes (gov.nist.javax.sip.SERVER_LOG in
 * ./config/sip.properties) and lists the SIP messages logged there.
 */
package tools.tracesviewer;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A window listing the SIP messages of a stack: time, from, to and first
 * line; the selected message is shown in full.
 */
public class TracesViewer extends JFrame {

	private static final long serialVersionUID = 1L;

	/** The stack settings naming the server log */
	static final String SIP_CONFIG = "config/sip.properties";

	private static final Pattern MESSAGE = Pattern.compile(
			"<message\\s+from=\"([^\"]*)\"\\s+to=\"([^\"]*)\"\\s+time=\"([^\"]*)\""
					+ ".*?firstLine=\"([^\"]*)\".*?<!\\[CDATA\\[(.*?)\\]\\]>",
			Pattern.DOTALL);

	private static final SimpleDateFormat TIME = new SimpleDateFormat(
			"HH:mm:ss.SSS");

	private final String stackId;

	private final DefaultListModel<String> model = new DefaultListModel<String>();

	private final List<String> messages = new ArrayList<String>();

	private final JLabel status = new JLabel();

	private final JTextArea text = new JTextArea(16, 72);

	/**
	 * Opens the viewer.
	 * 
	 * @param title the window title
	 * @param rmiHost not used: the log is read from the file
	 * @param rmiPort not used: the log is read from the file
	 * @param stackId the stack's name
	 */
	public TracesViewer(String title, String rmiHost, String rmiPort,
			String stackId) {
		super(title);
		this.stackId = stackId;
		final JList<String> list = new JList<String>(model);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				int i = list.getSelectedIndex();
				text.setText(i >= 0 && i < messages.size() ? messages.get(i) : "");
			}
		});
		text.setEditable(false);
		JButton refresh = new JButton("Refresh");
		refresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
				new JScrollPane(list), new JScrollPane(text));
		getContentPane().add(status, BorderLayout.NORTH);
		getContentPane().add(split, BorderLayout.CENTER);
		getContentPane().add(refresh, BorderLayout.SOUTH);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		refresh();
		pack();
		setVisible(true);
	}

	/**
	 * Reads the server log again.
	 */
	public void refresh() {
		model.clear();
		messages.clear();
		String log = null;
		try {
			Properties prop = new Properties();
			InputStream in = new FileInputStream(SIP_CONFIG);
			try {
				prop.load(in);
			} finally {
				in.close();
			}
			log = prop.getProperty("gov.nist.javax.sip.SERVER_LOG");
			Matcher m = MESSAGE.matcher(log == null ? "" : new String(Files
					.readAllBytes(new File(log).toPath()), "UTF-8"));
			while (m.find()) {
				model.addElement(TIME.format(new Date(Long.parseLong(m.group(3))))
						+ "  " + m.group(1) + " -> "
						+ m.group(2) + "  " + m.group(4));
				messages.add(m.group(5).trim());
			}
		} catch (IOException e) {
			// no log yet
		}
		if (messages.isEmpty()) {
			model.addElement("No available session, refresh");
		}
		status.setText("Stack " + stackId + ": " + messages.size()
				+ " messages in " + log);
	}
}
