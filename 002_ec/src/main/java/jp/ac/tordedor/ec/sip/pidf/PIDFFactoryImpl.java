package jp.ac.tordedor.ec.sip.pidf;

import jp.ac.tordedor.ec.entity.Entity;
import jp.ac.tordedor.ec.entity.EntityContainer;

/**
 * Builds the PIDF document of a container: the container is the presentity,
 * each entity it knows is a tuple (id and "name" = its name, contact = its
 * URI, "type" = its entity type).
 */
public class PIDFFactoryImpl implements PIDFFactory {

	private final EntityContainer con;

	public PIDFFactoryImpl(EntityContainer con) {
		this.con = con;
	}

	public PIDFData createPIDF() {
		PIDFData data = new PIDFData(con.getURI());
		for (Entity entity : con.getEntities()) {
			// a container registered without a display name has no name
			String name = (entity.getName() != null) ? entity.getName()
					: entity.getURI().toString();
			Tuple tuple = new Tuple();
			tuple.id = name;
			tuple.contact = entity.getURI();
			tuple.putExtension("type", entity.getEntityType());
			tuple.putExtension("name", name);
			data.addTuple(tuple);
		}
		return data;
	}
}
