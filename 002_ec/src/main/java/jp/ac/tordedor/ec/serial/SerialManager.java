/*
 * Reads text lines from a serial port through the gnu.io API, parses each into a SensorData with a
 * pluggable parser, stores it when a database connection exists, and notifies registered
 * SerialListeners. init copies port, baud rate and parser class from Properties, then initialize
 * opens the port and registers this object for DATA_AVAILABLE callbacks. The static connection is
 * shared by all instances.
 */
package jp.ac.tordedor.ec.serial;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jp.ac.tordedor.ec.EventSource;
import jp.ac.tordedor.ec.Main;
import jp.ac.tordedor.ec.db.DatabaseConnector;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityType;

import org.apache.log4j.Logger;

public class SerialManager extends EventSource implements SerialPortEventListener {

	/**
	 * Shared by every instance; while null, readings are dispatched to listeners without being
	 * stored.
	 */
	private static DatabaseConnector con;
	private static Logger logger = Logger.getLogger(SerialManager.class);

	private Entity source;
	List<SerialListener> listeners;
	private SerialInputParser parser;
	private String commPort;
	private int baud_rate;
	private final int timeout;
	/**
	 * Stays null until initialize opens a real serial port; serialEvent reads from it.
	 */
	BufferedReader comReader;

	public SerialManager() {
		commPort = "COM1";
		baud_rate = 9600;
		timeout = 20000;
		listeners = new ArrayList<SerialListener>();
	}

	@Override
	public void init(EntityContainer source, Properties prop) throws Exception {
		this.source = source;

		// A null Main.con leaves any connection already set untouched.
		if (Main.con != null) {
			con = Main.con;
		}

		String port = prop.getProperty("port");
		if (port != null && !port.equals("")) {
			commPort = port;
		}

		String baud = prop.getProperty("baudRate");
		if (baud != null && !baud.equals("")) {
			baud_rate = Integer.valueOf(baud);
		}

		String parserName = prop.getProperty("SerialInputParser");
		if (parserName != null && !parserName.equals("")) {
			try {
				// The named class needs a public no-argument constructor and must implement
				// SerialInputParser; any failure, including the cast, is logged and the
				// TemperatureParser default below is used.
				Class clz = Class.forName(parserName);
				parser = (SerialInputParser) clz.newInstance();
			} catch (Exception e) {
				logger.warn("Invalid SerialInputParser Class :" + parserName, e);
			}
		}
		if (parser == null) {
			parser = new TemperatureParser();
		}
		initialize();
	}

	public void initialize() throws IOException {
		try {
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(commPort);
			if (portIdentifier.isCurrentlyOwned()) {
				logger.error("Error: Port is currently in use");
			} else {
				CommPort commPort = portIdentifier.open(this.getClass().getName(), timeout);
				if (commPort instanceof SerialPort) {
					SerialPort serialPort = (SerialPort) commPort;
					serialPort.setSerialPortParams(baud_rate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					serialPort.addEventListener(this);
					serialPort.notifyOnDataAvailable(true);
					InputStream in = serialPort.getInputStream();
					comReader = new BufferedReader(new InputStreamReader(in));
				} else {
					logger.error("Error: Only serial ports are handled by this example.");
				}
			}
		} catch (Exception e) {
			// Every failure is rethrown as an IOException carrying only the original message.
			throw new IOException(e.getMessage());
		}
	}

	public void addSerialListener(SerialListener listener) {
		listeners.add(listener);
	}

	public void removeSerialListener(SerialListener listener) {
		// Matches by identity and removes the first match only; breaking right after the removal
		// keeps the loop from advancing the iterator over the changed list.
		for (SerialListener l : listeners) {
			if (l == listener) {
				listeners.remove(l);
				break;
			}
		}
	}

	void dispatchEvent(SerialEvent evt) {
		if (con != null) {
			try {
				// Storing comes first so listeners see the id returned by store; on SQLException
				// the trace is printed and listeners still run.
				int num = con.store(EntityType.SENSOR, evt.getSensorData(), source);
				evt.getSensorData().setId(num);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		for (SerialListener listener : listeners) {
			listener.serialPerformed(evt);
		}
	}

	@SuppressWarnings("deprecation")
	public void serialEvent(SerialPortEvent event) {
		switch (event.getEventType()) {
		// Every event kind other than DATA_AVAILABLE falls through to the break and is ignored.
		case SerialPortEvent.BI:
		case SerialPortEvent.OE:
		case SerialPortEvent.FE:
		case SerialPortEvent.PE:
		case SerialPortEvent.CD:
		case SerialPortEvent.CTS:
		case SerialPortEvent.DSR:
			case SerialPortEvent.RI:

			case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
				break;
			case SerialPortEvent.DATA_AVAILABLE:
				String buffer = null;
				SensorData data = null;
				
				try {
					// Loops while the reader reports buffered data, so one event can yield several
					// lines; lines the parser answers with null are skipped, and an IOException
					// ends the drain silently.
					while (comReader.ready()) {
						buffer = comReader.readLine();
						data = parser.parse(buffer);
						if ( data!= null)
							dispatchEvent(new SerialEvent(this, data));
					}
				} catch (IOException e) {
				}
				break;
			}
	};

	public static void main(String[] args) {

		try {
			SerialManager sc = new SerialManager();
			if (args.length > 0) sc.commPort = args[0];
			sc.parser = new TemperatureParser();
			sc.initialize();

			SerialListener l1 = new SerialListener() {

				public void serialPerformed(SerialEvent e) {
					System.out.println(e.getSensorData().toString());
				}
			};

			SerialListener l2 = new SerialListener() {

				public void serialPerformed(SerialEvent e) {
					System.out.println(e.getSensorData().toString());
				}
			};

			sc.addSerialListener(l1);
			sc.addSerialListener(l2);
			// The connection is set after the port is open, so readings arriving before this line
			// are not stored.
			con = DatabaseConnector.getInstance();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void input(String str) {
	}
}
