package jp.ac.tordedor.ec.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.entity.AbstractEntity;
import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;
import jp.ac.tordedor.ec.entity.EntityContainerImpl;
import jp.ac.tordedor.ec.entity.EntityImpl;
import jp.ac.tordedor.ec.entity.EntityType;
import jp.ac.tordedor.ec.serial.MoxaSensorData;
import jp.ac.tordedor.ec.serial.SensorData;
import jp.ac.tordedor.ec.sip.SipCore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The container's database, as Main joins it, on the H2 TCP server that
 * .ci/run starts (system property ec.h2, default
 * jdbc:h2:tcp://localhost:9092/), in a new catalog of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DatabaseTest {

	/** The H2 TCP server's address, for the node tests too. */
	public static final String H2 = System.getProperty("ec.h2",
			"jdbc:h2:tcp://localhost:9092/");

	private static DatabaseConnector con;

	private static Connection sql;

	private static boolean hadTables;

	@BeforeClass
	public static void connect() throws Exception {
		// Set before the first getInstance, so the connector is made for this server and this
		// catalog.
		DatabaseConnector.db_location = H2;
		// A new catalog name on every run, so the database starts empty and hadTables is expected
		// to be false.
		DatabaseConnector.catalog = "ectest" + System.nanoTime();
		// as Main does with use_database=YES
		con = DatabaseConnector.getInstance();
		// Recorded before any tables are created, so the first test can check that the catalog
		// started without them.
		hadTables = con.hasTables();
		if (!hadTables) {
			con.createNewTable();
		}
		// Stores that go through TupleSpaceAdapter during these tests reach this catalog.
		TupleSpaceAdapter.getInstance().setDatabaseConnector(con);
		// A JDBC connection of its own to the same catalog, used only to read back what the
		// connector wrote.
		sql = DriverManager.getConnection(DatabaseConnector.db_location
				+ DatabaseConnector.catalog, "sa", "");
	}

	@AfterClass
	public static void dropCatalog() throws Exception {
		// Detached first, so nothing later in the JVM stores into the catalog that is dropped
		// next.
		TupleSpaceAdapter.getInstance().setDatabaseConnector(null);
		// H2 removes every object of the catalog and deletes its files.
		sql.createStatement().execute("DROP ALL OBJECTS DELETE FILES");
		sql.close();
	}

	/** An empty database gets its tables, and type one row per EntityType. */
	@Test
	public void createsTheTablesOnAnEmptyDatabase() throws Exception {
		assertFalse(hadTables);
		assertTrue(con.hasTables());
		List<String> types = new ArrayList<String>();
		for (EntityType t : EntityType.values()) {
			types.add(typeId(t) + " " + t);
		}
		// Rows read "id TYPE", one for each EntityType constant, in values() order.
		assertEquals(types, column("SELECT CONCAT(ID, ' ', TYPE) FROM type"));
	}

	/**
	 * A message an entity sends is stored with its text, source, target and
	 * the source's place; both entities and the place get their rows.
	 */
	@Test
	public void storesAMessageWithItsSourceTargetAndLocation() throws Exception {
		EntityContainer container = new EntityContainerImpl("node");
		container.setURI(SipCore.getInstance().createURI(
				"sip:node@127.0.0.1:5060"));
		// An anonymous AbstractEntity; the row expected below is stored under the SENSOR type.
		Entity sender = new AbstractEntity() {
		};
		Entity other = new EntityImpl("other");
		sender.setName("sender");
		for (Entity e : new Entity[] { sender, other }) {
			e.setParent(container);
			e.setURI(SipCore.getInstance().createURI(
					"sip:" + e.getName() + "@127.0.0.1:5060"));
			e.setLocation(new Location("lab", "35.0", "135.0"));
			container.addEntity(e);
		}
		sender.sendMessage("hello", other);

		// Fields joined by single spaces: type id, text, source URI, target URI, place name,
		// latitude, longitude.
		assertEquals(Arrays.asList(typeId(EntityType.SENSOR)
				+ " hello sip:sender@127.0.0.1:5060 sip:other@127.0.0.1:5060"
				+ " lab 35.0 135.0"), column("SELECT CONCAT(d.TYPE, ' ',"
				+ " OTHER_DATA, ' ', s.URI, ' ', t.URI, ' ', l.NAME, ' ',"
				+ " LATITUDE, ' ', LONGITUDE) FROM data d"
				+ " JOIN entity s ON d.SOURCE = s.ID"
				+ " JOIN entity t ON d.TARGET = t.ID"
				+ " JOIN location l ON d.LOCATION = l.ID"));
	}

	/**
	 * A sensor reading stored after a message (on the same connection, as in
	 * a running container) is committed, and its row holds its type's id.
	 */
	@Test
	public void storesASensorReadingUnderItsTypeId() throws Exception {
		// With NAME_ASCENDING this runs after storesAMessage..., so the connection has already
		// stored a message.
		int id = con.store(EntityType.SENSOR, new MoxaSensorData(5, 1, 2, 3,
				"21.5", -40), null);
		assertEquals(Arrays.asList(typeId(EntityType.SENSOR) + " 21.5"),
				column("SELECT CONCAT(TYPE, ' ', VALUE) FROM sensor WHERE ID="
						+ id));
	}

	/** Asking for the connector again opens no second connection. */
	@Test
	public void getInstanceKeepsItsConnection() throws Exception {
		String sessions = "SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS";
		List<String> before = column(sessions);
		assertSame(con, DatabaseConnector.getInstance());
		assertEquals(before, column(sessions));
	}

	/**
	 * An entity's history gives the reading of a stored sensor event, and
	 * each event the place stored with it only.
	 */
	@Test
	public void getDataGivesEachEventsValueAndPlace() throws Exception {
		Entity e = new EntityImpl("thermo");
		e.setURI(SipCore.getInstance().createURI("sip:thermo@127.0.0.1:5060"));
		final MoxaSensorData reading = new MoxaSensorData(5, 1, 2, 3, "21.5", -40);
		// The reading is given its stored id before the event that returns it is stored.
		reading.setId(con.store(EntityType.SENSOR, reading, null));
		con.store(new DataObjectImpl(EntityType.SENSOR, "moved", e, null, null));
		con.store(new DataObjectImpl(EntityType.SENSOR, null, e, null,
				new Location("lab", "35.0", "135.0")) {
			public SensorData getSensorData() {
				return reading;
			}
		});
		EventData[] data = con.getData(e.getURI().toString(), 10);
		// The event stored last comes first, with its reading's value and its place.
		assertEquals("21.5 lab", data[0].value + " " + data[0].location.getName());
		assertEquals("moved", data[1].value);
		// The "moved" event was stored without a place, and it must not pick one up from the other
		// event.
		assertNull(data[1].location);
	}

	private static String typeId(EntityType t) throws SQLException {
		return column("SELECT ID FROM type WHERE TYPE='" + t + "'").get(0);
	}

	/**
	 * Returns the first column of every row as strings, in the order the query gives them.
	 */
	private static List<String> column(String query) throws SQLException {
		List<String> values = new ArrayList<String>();
		ResultSet rs = sql.createStatement().executeQuery(query);
		while (rs.next()) {
			values.add(rs.getString(1));
		}
		return values;
	}
}
