/*
 * Serialises an entity to XML with EntityInformation.toXML, reads it back with
 * EntityInformationParser and checks what survives. The first test rebuilds a full remote
 * EntityImpl, sensor included, and requires a second serialisation to match the first byte for
 * byte. The second covers an unnamed TestEntity with no description or sensors. The third checks
 * that a DOCTYPE naming a missing DTD stops neither this parser nor SensorDataParserImpl.
 */
package jp.ac.tordedor.ec.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import jp.ac.tordedor.ec.Location;
import jp.ac.tordedor.ec.entity.test.TestEntity;
import jp.ac.tordedor.ec.sensor.DeviceImpl;
import jp.ac.tordedor.ec.sensor.SensorData;
import jp.ac.tordedor.ec.sensor.SensorDataImpl;
import jp.ac.tordedor.ec.sensor.SensorDataParserImpl;

import org.junit.Test;

/**
 * The entity description that Chord stores in the DHT and NOTIFY carries, read back
 * the way a remote node reads it: parsed, then made into an EntityImpl.
 */
public class EntityInformationTest {

	@Test
	public void descriptionWithSensorsRoundTrips() throws Exception {
		EntityImpl entity = new EntityImpl("sip:thermo@127.0.0.1:5060;transport=udp");
		entity.setEntityType(EntityType.MEDIA_RECEIVER);
		// The description holds <, >, & and double quotes, so the round trip only passes if toXML
		// escapes them and the parser restores them.
		entity.setDescrpition("温度 <°C> & \"湿度\"");
		SensorData sensor = new SensorDataImpl();
		sensor.setName("temp1");
		sensor.setDataName("temperature");
		sensor.setDataType(SensorData.DataType.Double);
		sensor.setMeasure("celsius");
		// The TTL of 60000 must come back unchanged, since the sensor XML is compared as a whole
		// below.
		sensor.setTTL(60000);
		sensor.setData("23.5");
		sensor.setLocation(new Location("部屋101", "35.0", "135.0"));
		sensor.setDevice(new DeviceImpl());
		entity.addSensorData(sensor);

		String xml = new EntityInformation(entity).toXML();
		EntityInformation info = EntityInformationParser.getInstance().parse(xml.getBytes("UTF-8"));
		// Building an EntityImpl from the parsed information gives the entity a remote node would
		// see, which is why isLocal is expected to be false.
		Entity remote = new EntityImpl(info);

		assertEquals(entity.getURI().toString(), info.getUri());
		assertEquals(entity.getURI().toString(), remote.getURI().toString());
		assertEquals(EntityType.MEDIA_RECEIVER, remote.getEntityType());
		assertEquals("温度 <°C> & \"湿度\"", remote.getDescription());
		assertFalse(remote.isLocal());
		assertEquals(1, remote.getSensors().length);
		SensorData read = remote.getSensors()[0];
		// Comparing the whole sensor XML covers name, data name, type, measure, TTL, location and
		// device at once.
		assertEquals(sensor.toXML().toString(), read.toXML().toString());
		// The data was set as the text "23.5" with type Double, so getData must return the Double
		// 23.5, not the string.
		assertEquals(23.5, read.getData());
		assertEquals(sensor.getLocation(), read.getLocation());
		// the same state gives the same value, so Chord's re-put replaces it
		assertEquals(xml, new EntityInformation(remote).toXML());
	}

	@Test
	public void entityWithoutNameDescriptionOrSensors() throws Exception {
		TestEntity entity = new TestEntity();
		// TestEntity is given no name, type or description here; only the URI is set.
		entity.setURI(EntityImpl.createSipURI("sip:jp.ac.tordedor.ec.entity.test.TestEntity@127.0.0.1:5060"));

		EntityInformation info = EntityInformationParser.getInstance().parse(new EntityInformation(entity).toXML());

		assertEquals(entity.getURI().toString(), info.getUri());
		// With no type set, the service type read back is "SENSOR".
		assertEquals("SENSOR", info.getServiceType());
		// A missing description comes back as null, not as an empty string.
		assertNull(info.getDescription());
		assertEquals(0, info.getSensors().length);
	}

	/** a document naming a DTD that is not at hand still reads: no outside DTD is loaded */
	@Test
	public void doctypeNamingAnAbsentDtd() throws Exception {
		// The %s is filled with the root element's name, so one DOCTYPE template serves both the
		// entity and the sensor parser.
		String doctype = "<?xml version=\"1.0\"?><!DOCTYPE %s SYSTEM \"absent.dtd\">";
		EntityInformation info = EntityInformationParser.getInstance().parse(String.format(doctype, "entity")
				+ "<entity><uri>sip:a@127.0.0.1</uri><serviceType>SENSOR</serviceType></entity>");
		assertEquals("sip:a@127.0.0.1", info.getUri());
		assertEquals("s1", new SensorDataParserImpl().parse(String.format(doctype, "sensor") + "<sensor name='s1'/>").getName());
	}
}
