/*
 * Starts a node that holds the local entity container. It makes sure the config files exist, then
 * reads container.properties into static fields: SIP port, parent URI, database use, location and
 * media device defaults. It takes the host name and IPv4 address from the first interface not
 * named lo that has one. From these it builds the local container and a SIP URI for the container
 * and for each entity in entities.xml. It then wires in the database when enabled, attaches a
 * remote parent when configured and loads plugins. The static fields are only valid after
 * procProperty has run, so the order of calls in main matters.
 */
package jp.ac.tordedor.ec;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.sip.address.URI;

import jp.ac.tordedor.ec.db.DatabaseConnector;
import jp.ac.tordedor.ec.db.TupleSpaceAdapter;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityConfigParser;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityEventDispatcher;
import jp.ac.tordedor.ec.entity.EntityListener;
import jp.ac.tordedor.ec.manager.ECManager;
import jp.ac.tordedor.ec.media.MediaTransmitter;
import jp.ac.tordedor.ec.sip.SipCore;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The main execute class of this program
 */
public class Main {

	/**
	 * The config file path
	 */
	private final static String config_file = "./config/container.properties";
	/**
	 * The sip config file
	 */
	private final static String sip_config = "./config/sip.properties";

	/**
	 * The entities xml file path
	 */
	public final static String entity_config = "./config/entities.xml";

	/**
	 * The JMF config file
	 */
	private final static String jmf_config_file = "./config/jmf.properties";

	/**
	 * The log4j config file
	 */
	public static String log4j_properties = "./config/log4j.properties";
	/**
	 * Logger of this class
	 */
	public static Logger logger = Logger.getLogger(Main.class);

	/**
	 * If the db is used, this value is true
	 */
	private static boolean use_db = false;
	/**
	 * Database connector
	 */
	public static DatabaseConnector con;

	/**
	 * Manager's port number
	 */
	private static int manager_port = 8080;

	/**
	 * The sip port number
	 */
	private static int sip_port = 5060;
	/**
	 * The parent address uri
	 */
	private static String parent_uri = "";

	/**
	 * The location of the object
	 */
	private static Location location;

	/**
	 * Any exception during startup prints its stack trace and ends the process with status -1.
	 * manager_port keeps its declared value of 8080, because procProperty never sets it.
	 */
	@SuppressWarnings("unused")
	public static void main(String[] args) {
		try {
			// Must run before procProperty, which opens container.properties and would throw
			// IOException if the file were absent.
			init();

			// load config file
			Properties prop = new Properties();
			// Fills sip_port, parent_uri, use_db and location and configures log4j; everything
			// below reads these fields.
			procProperty(prop);

			// configure the manager
			ECManager.getInstance().setPort(manager_port);

			/** Host name of this object */
			String hostname = getHostName();

			/** IP of this object */
			String ipAddr = getIpAddress(hostname);

			// Stays null unless a parent URI is configured.
			EntityContainer parent = null;
			TupleSpaceAdapter dispatcher = TupleSpaceAdapter.getInstance();

			EntityContainer container = new EntityContainerImpl();
			container.setName(hostname);
			container.setLocal(true);

			if (location != null) {
				container.setLocation(location);
			}

			// The container listens on the tuple-space adapter, which is also the default
			// dispatcher of every EventSource plugin.
			dispatcher.addEntityListener(container);

			// sip core
			SipCore core = SipCore.getInstance();
			// Initialization with host, IP and port comes before any of the createURI calls below.
			SipCore.initialize(hostname, ipAddr, sip_port, sip_config);

			URI uri = core.createURI("sip:" + hostname + "@" + ipAddr + ":"
					+ sip_port);
			container.setURI(uri);
			core.setEntityContainer(container);

			// create entities
			Entity[] entities = EntityConfigParser.parse(entity_config);

			for (Entity e : entities) {
				URI e_uri = core.createURI("sip:" + e.getName() + "@" + ipAddr
						+ ":" + sip_port);
				e.setParent(container);
				e.setURI(e_uri);

				// Every entity gets the same location as the container.
				if (location != null) {
					e.setLocation(location);
				}

				container.addEntity(e);
			}

			// db prop
			if (use_db) {
				con = DatabaseConnector.getInstance();
				// Tables are created only when they are missing, so an existing schema is kept
				// across restarts.
				if (!con.hasTables()) {
					con.createNewTable();
				}
				// The dispatcher gets a database connector only when use_db is true.
				dispatcher.setDatabaseConnector(con);
			}

			// configure parent
			if (parent_uri != null && !parent_uri.equals("")) {

				// The parent is a remote placeholder that is marked not local and has only its URI
				// set, with no name.
				URI p_uri = core.createURI(parent_uri);
				parent = new EntityContainerImpl();
				parent.setLocal(false);
				parent.setURI(p_uri);
				container.setParent(parent);

			}

			// initialize plugins
			invokePlugin(container);

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);
		}
	}

	/**
	 * Scans each subfolder of ./plugin except CVS for a plugin.properties file. It instantiates
	 * className through its no-argument constructor, calls init on EventSource subclasses, and
	 * registers each instance with the entity event dispatcher singleton, which is not the
	 * tuple-space adapter. A failing plugin is logged and skipped, and the others still load. main
	 * ignores the returned list.
	 */
	private static List<EntityListener> invokePlugin(EntityContainer container) {

		List<EntityListener> loadedPlugins = new ArrayList<EntityListener>();

		File folder = new File("plugin");
		// An absent plugin folder is created, and an empty folder leaves the loop with nothing to
		// load.
		if (!folder.exists() || !folder.isDirectory()) {
			folder.mkdir();
		}
		File[] plugins = folder.listFiles(new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.getName().equals("CVS")) {
					return false;
				}

				return pathname.isDirectory();
			}
		});

		EventDispatcher dispatcher = EntityEventDispatcher.getInstance();

		for (File plugin : plugins) {
			File[] files = plugin.listFiles(new FilenameFilter() {

				public boolean accept(File path, String name) {
					if (name.equals("plugin.properties")) {
						return true;
					}
					return false;
				}
			});

			// A subfolder without plugin.properties is skipped with a warning.
			if (files.length == 0) {
				logger.warn("In " + plugin.getName()
						+ ", There is no plugin.properties file.");
				continue;
			}

			File propfile = files[0];

			Properties prop = new Properties();

			FileInputStream fis = null;

			try {
				fis = new FileInputStream(propfile);
				prop.load(fis);
				fis.close();
				String classname = prop.getProperty("className");
				String pluginname = prop.getProperty("pluginName");
				// A missing className key makes forName throw NullPointerException, which the
				// catch below handles like any other load failure.
				Class clazz = Class.forName(classname);
				// A class that does not implement EntityListener fails the cast with
				// ClassCastException and is skipped.
				EntityListener instance = (EntityListener) clazz.newInstance();

				if (instance instanceof EventSource) {
					EventSource source = (EventSource) instance;
					source.init(container, prop);
				}

				// Registration happens only after init succeeds, so a plugin whose init throws is
				// never added.
				dispatcher.addEntityListener(instance);

				logger.info("Plugin loaded successfully :" + pluginname);
				loadedPlugins.add(instance);
			} catch (Exception e) {
				logger.error(
						"Error while processing plugin :" + plugin.getName(), e);
				continue;
			} finally {
				// This also closes the stream when load threw; after the close above, a second
				// close has no effect.
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return loadedPlugins;
	}

	/**
	 * Init this program. I.e., create config files.
	 * 
	 * @throws IOException
	 */
	private static void init() throws IOException {
		// Both files are created empty. If the config directory itself is missing, createNewFile
		// throws IOException and main exits.
		File config = new File(config_file);
		File entities = new File(entity_config);
		if (!config.exists()) {
			if (config.createNewFile()) {
				logger.info("Create: container.properties");
			}
		}

		if (!entities.exists()) {

			if (entities.createNewFile()) {
				logger.info("Create: entities.xml");
			}
		}

	}

	/**
	 * Process config file
	 * 
	 * @param prop
	 * @throws IOException
	 */
	private static void procProperty(Properties prop) throws IOException {
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(config_file);
			prop.load(fis);
			fis.close();

		} catch (IOException e) {
			// Failure to read container.properties is fatal; the stream is still closed in
			// finally.
			throw e;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}

		// An absent or empty port falls back to 5060. A non-numeric value throws
		// NumberFormatException, which ends startup.
		String port = prop.getProperty("port");
		if (port != null && !port.equals("")) {
			sip_port = Integer.valueOf(port);
		} else {
			sip_port = 5060;
		}

		// This is null when the key is absent; main checks for both null and empty.
		parent_uri = prop.getProperty("parent_uri");
		// update log4j.properties
		PropertyConfigurator.configure(log4j_properties);

		// Copies the JDBC settings into DatabaseConnector even when use_db ends up false.
		use_db = initDatabase(prop);

		// current location
		String locationName = prop.getProperty("location");

		// Latitude and longitude are read only when a location name is set, and either may be
		// null.
		if (locationName != null && !locationName.equals("")) {
			// if location is set
			String lat = prop.getProperty("latitude");
			String lon = prop.getProperty("longitude");
			location = new Location(locationName, lat, lon);
		}

		// jmf
		try {
			// The JMF file is optional: an IOException here is swallowed and MediaTransmitter
			// keeps its defaults. Each of the four keys overrides a default only when it is
			// non-empty.
			fis = new FileInputStream(jmf_config_file);
			Properties jmf_setting = new Properties();
			jmf_setting.load(fis);

			String temp = jmf_setting.getProperty("video_device_name");

			if (temp != null && !temp.equals("")) {
				MediaTransmitter.defaultVideoDeviceName = temp;
			}

			temp = jmf_setting.getProperty("audio_device_name");

			if (temp != null && !temp.equals("")) {
				MediaTransmitter.defaultAudioDeviceName = temp;
			}

			temp = jmf_setting.getProperty("video_capture_format");

			if (temp != null && !temp.equals("")) {
				MediaTransmitter.defaultVideoFormatString = temp;
			}

			temp = jmf_setting.getProperty("audio_capture_format");

			if (temp != null && !temp.equals("")) {
				MediaTransmitter.defaultAudioFormatString = temp;
			}
		} catch (IOException e) {

		} finally {
			// If the JMF file could not be opened, fis still refers to the already closed config
			// stream, and closing it again has no effect.
			if (fis != null) {
				fis.close();
			}
		}
	}

	/**
	 * 
	 * 
	 * Get Ip
	 * 
	 * @return String
	 * @throws IOException
	 */
	private static String getIpAddress(String hostname) throws IOException {
		// Returns the first IPv4 address, in enumeration order, on the first interface not named
		// lo that has one. It returns an empty string when there is none.
		String address = new String();
		// get network interface
		Enumeration enuIfs = NetworkInterface.getNetworkInterfaces();
		if (enuIfs != null) {
			while (enuIfs.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) enuIfs.nextElement();
				Enumeration enuAddrs = ni.getInetAddresses();
				boolean flag = false;
				while (enuAddrs.hasMoreElements()) {
					InetAddress in4 = (InetAddress) enuAddrs.nextElement();
					// The check sits inside the address loop, so every address on lo is passed
					// over.
					if (ni.getName().equals("lo")) {
						continue;
					}
					/* get ipv4 */
					if (in4 instanceof Inet4Address) {
						address = in4.getHostAddress();
						flag = true;
						break;
					} else if (flag) {
						break;
					} else {
						continue;
					}
				}

				if (flag) {
					break;
				} else {
					continue;
				}

			} // while
		} // if

		return address;
	}

	/**
	 * Init Database
	 * 
	 * @param prop
	 */
	private static boolean initDatabase(Properties prop) {

		// db prop
		String driver_class = prop.getProperty("jdbc_driver_class");
		String jdbc_address = prop.getProperty("jdbc_address");
		String catalog_name = prop.getProperty("db_catalog_name");

		String user = prop.getProperty("db_user");
		String pwd = prop.getProperty("db_password");

		// Without both a driver class and a JDBC address, DatabaseConnector is left untouched and
		// the database is off.
		if (driver_class == null || driver_class.equals("")
				|| jdbc_address == null || jdbc_address.equals("")) {
			return false;
		}

		DatabaseConnector.driver_name = driver_class;
		DatabaseConnector.db_location = jdbc_address;
		// An empty or absent catalog name keeps DatabaseConnector's existing catalog.
		if (catalog_name != null && !catalog_name.equals("")) {
			DatabaseConnector.catalog = catalog_name;
		}
		DatabaseConnector.user = user;
		DatabaseConnector.pass = pwd;

		String useDatabase = prop.getProperty("use_database");

		// The match is case-sensitive, so use_database=yes gives false.
		if ("YES".equals(useDatabase) || "true".equals(useDatabase)) {
			return true;
		}

		// This only changes the in-memory properties and does not write to the file.
		prop.setProperty("use_database", "NO");
		return false;
	}

	/**
	 * 
	 * Get Host
	 * 
	 * @return String
	 * @throws IOException
	 */
	private static String getHostName() throws IOException {
		// Returns the host name of the first IPv4 address on the first interface not named lo that
		// has one. InetAddress.getHostName may do a reverse lookup and returns the literal address
		// when the lookup fails.
		String name = new String();
		// get network interface
		Enumeration enuIfs = NetworkInterface.getNetworkInterfaces();
		if (enuIfs != null) {
			while (enuIfs.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) enuIfs.nextElement();

				if (ni.getName().equals("lo")) {
					continue;
				}

				Enumeration enuAddrs = ni.getInetAddresses();
				while (enuAddrs.hasMoreElements()) {
					InetAddress in4 = (InetAddress) enuAddrs.nextElement();

					/* get ipv4 */
					if (in4 instanceof Inet4Address) {
						name = in4.getHostName();
						break;
					} else {
						continue;
					}
				}

				// the interface whose address getIpAddress takes
				if (!name.equals("")) {
					break;
				}

			} // while
		} // if

		return name;
	}

}
