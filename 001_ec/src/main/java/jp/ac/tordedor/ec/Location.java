package jp.ac.tordedor.ec;

/**
 * 位置情報: a named place with its latitude and longitude.
 * The values are kept as the strings they were given (container.properties,
 * the database's location table, the entity description XML); any may be null.
 */
public class Location {

	private final String name;

	private final String latitude;

	private final String longitude;

	public Location(String name, String latitude, String longitude) {
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Location)) {
			return false;
		}
		Location other = (Location) obj;
		return same(name, other.name) && same(latitude, other.latitude)
				&& same(longitude, other.longitude);
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return name + " (" + latitude + ", " + longitude + ")";
	}
}
