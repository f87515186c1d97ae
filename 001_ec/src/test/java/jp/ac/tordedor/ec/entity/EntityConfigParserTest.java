/*
 * Checks that EntityConfigParser turns an XML file of entity elements into Entity objects, and
 * that unusable input yields an empty array instead of an exception. Each test writes its XML to a
 * fresh file in the temporary folder with write, then passes that file's path to parse.
 */
package jp.ac.tordedor.ec.entity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import jp.ac.tordedor.ec.entity.test.TestEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EntityConfigParserTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 so the Japanese description reaches the parser intact; the
	 * TemporaryFolder rule deletes the file after the test.
	 */
	private String write(String xml) throws Exception {
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(xml.getBytes("UTF-8"));
		out.close();
		return file.getPath();
	}

	@Test
	public void namedClassOrPlainEntityWithTheirSettings() throws Exception {
		Entity[] entities = new EntityConfigParser().parse(write("<entities>"
				+ "<entity class='jp.ac.tordedor.ec.entity.test.TestEntity' name='T1' type='ACTUATOR'>"
				+ "<description>説明</description><keyword>room101</keyword>"
				+ "<sensor name='s' dataType='Integer'><data>7</data></sensor></entity>"
				+ "<entity name='plain'/></entities>"));

		assertEquals(2, entities.length);
		assertTrue(entities[0] instanceof TestEntity);
		assertEquals("T1", entities[0].getName());
		assertEquals(EntityType.ACTUATOR, entities[0].getEntityType());
		assertEquals("説明", entities[0].getDescription());
		// The expected keywords put "test" ahead of the file's room101.
		assertArrayEquals(new String[] { "test", "room101" }, entities[0].getKeywords());
		assertEquals(7, entities[0].getSensors()[0].getData());
		// An entity element with no class attribute gives an entity that is not an AbstractEntity.
		assertFalse(entities[1] instanceof AbstractEntity);
		assertEquals("plain", entities[1].getName());
		assertEquals(0, entities[1].getKeywords().length);
	}

	@Test
	public void emptyMissingOrBrokenFileGivesNoEntities() throws Exception {
		EntityConfigParser parser = new EntityConfigParser();
		// An empty file, a path that does not exist and a class that cannot be loaded each give a
		// zero-length array.
		assertEquals(0, parser.parse(write("")).length);
		assertEquals(0, parser.parse(new File(folder.getRoot(), "none.xml").getPath()).length);
		assertEquals(0, parser.parse(write("<entities><entity class='no.Such'/></entities>")).length);
	}
}
