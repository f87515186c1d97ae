/*
 * Reads an entities XML file into Entity objects. parse builds a DOM with
 * EntityInformationParser's builder and passes every entity element, in document order, to
 * createEntity, which instantiates it and applies only the attributes and child elements present.
 * Any exception, from a missing file to one bad class or type name, throws away the entities built
 * so far; parse then logs a warning and returns an empty array.
 */
package jp.ac.tordedor.ec.entity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.ac.tordedor.ec.sensor.SensorData;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * エンティティの設定ファイル（./config/entities.xml）を読み，エンティティを生成する．
 * <pre>
 * &lt;entities&gt;
 * 	&lt;entity class="jp.ac.tordedor.ec.entity.test.TestEntity" name="TestEntity" type="SENSOR"&gt;
 * 		&lt;description&gt;説明&lt;/description&gt;
 * 		&lt;keyword&gt;test&lt;/keyword&gt;
 * 		&lt;sensor ...&gt;...&lt;/sensor&gt;
 * 	&lt;/entity&gt;
 * &lt;/entities&gt;
 * </pre>
 * classは引数なしのコンストラクタを持つEntityの実装（AbstractEntityのサブクラスなど）で，
 * 省略時はEntityImplとなる．name，type，description，keywordは省略できる．
 */
public class EntityConfigParser {

	private static Log logger = LogFactory.getLog(EntityConfigParser.class);

	/**
	 * @param path 設定ファイルのパス
	 * @return エンティティ配列．ファイルが無い，空，または読めない場合は空の配列
	 */
	public Entity[] parse(String path) {
		List<Entity> entities = new ArrayList<Entity>();
		try {
			Element root = EntityInformationParser.newBuilder().parse(new File(path)).getDocumentElement();
			NodeList list = root.getElementsByTagName("entity");
			for (int i = 0; i < list.getLength(); i++) {
				entities.add(createEntity((Element) list.item(i)));
			}
		} catch (Exception e) {
			logger.warn("No entities from " + path + " : " + e);
			return new Entity[0];
		}
		return entities.toArray(new Entity[entities.size()]);
	}

	/**
	 * Throws instead of skipping the element, so parse's catch treats one bad entity as failure of
	 * the whole file.
	 */
	private Entity createEntity(Element element) throws Exception {
		String className = element.getAttribute("class");
		// getAttribute returns "" for an absent attribute, so no class means EntityImpl. A named
		// class needs a public no-argument constructor and must implement Entity, or the cast
		// throws ClassCastException and aborts the parse.
		Entity entity = className.length() == 0 ? new EntityImpl()
				: (Entity) Class.forName(className).newInstance();
		if (element.hasAttribute("name")) {
			entity.setName(element.getAttribute("name"));
		}
		if (element.hasAttribute("type")) {
			// valueOf needs the exact constant name, case included, such as "SENSOR"; "sensor"
			// throws IllegalArgumentException.
			entity.setEntityType(EntityType.valueOf(element.getAttribute("type")));
		}
		String description = EntityInformationParser.text(element, "description");
		if (description != null) {
			entity.setDescrpition(description);
		}
		// getElementsByTagName searches all descendants, so a keyword element nested inside a
		// sensor element is added as a keyword too.
		NodeList keywords = element.getElementsByTagName("keyword");
		for (int i = 0; i < keywords.getLength(); i++) {
			entity.addKeyword(keywords.item(i).getTextContent());
		}
		for (SensorData sensor : EntityInformationParser.sensors(element)) {
			entity.addSensorData(sensor);
		}
		return entity;
	}
}
