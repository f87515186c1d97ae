package jp.ac.tordedor.ec.entity;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the local entities from the entities file:
 * 
 * <pre>
 * &lt;entities&gt;
 *   &lt;entity name="button" class="jp.ac.tordedor.ec.entity.test.ButtonEntity"/&gt;
 *   &lt;entity name="thermometer" type="SENSOR"/&gt;
 * &lt;/entities&gt;
 * </pre>
 * 
 * <code>name</code> must be unique (it becomes the user part of the entity's
 * URI). <code>class</code> names an {@link Entity} with a public no-argument
 * constructor ({@link EntityImpl} when absent); <code>type</code> is an
 * {@link EntityType}. An empty file holds no entities.
 */
public class EntityConfigParser {

	private static Logger logger = Logger.getLogger(EntityConfigParser.class);

	/**
	 * @param path the entities file
	 * @return the entities it describes, built and initialised
	 * @throws Exception if the file cannot be read or names a bad class
	 */
	public static Entity[] parse(String path) throws Exception {
		File file = new File(path);
		if (file.length() == 0) {
			return new Entity[0];
		}
		NodeList list = DocumentBuilderFactory.newInstance()
				.newDocumentBuilder().parse(file)
				.getElementsByTagName("entity");
		Entity[] entities = new Entity[list.getLength()];
		for (int i = 0; i < entities.length; i++) {
			Element element = (Element) list.item(i);
			String clazz = element.getAttribute("class");
			Entity entity = (Entity) (clazz.equals("") ? new EntityImpl()
					: Class.forName(clazz).newInstance());
			entity.setName(element.getAttribute("name"));
			if (!element.getAttribute("type").equals("")) {
				entity.setEntityType(EntityType.valueOf(element
						.getAttribute("type")));
			}
			if (entity instanceof AbstractEntity) {
				((AbstractEntity) entity).init();
			}
			logger.info("Entity " + entity.getName() + " : "
					+ entity.getClass().getName());
			entities[i] = entity;
		}
		return entities;
	}
}
