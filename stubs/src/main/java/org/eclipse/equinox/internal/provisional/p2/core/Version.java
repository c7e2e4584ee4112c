// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.core;

/**
 * An OSGi version major.minor.micro.qualifier: numbers compared numerically, the qualifier as a
 * string.
 */
public class Version implements Comparable<Version> {

	/**
	 * The version 0.0.0.
	 */
	public static final Version emptyVersion = new Version(0, 0, 0);

	private final int major;
	private final int minor;
	private final int micro;
	private final String qualifier;

	/**
	 * Creates the version major.minor.micro with no qualifier.
	 */
	public Version(int major, int minor, int micro) {
		this(major, minor, micro, null);
	}

	/**
	 * Creates a version; a null qualifier is the empty one. Throws IllegalArgumentException on a
	 * negative number or a qualifier with other characters than letters, digits, '_' and '-'.
	 */
	public Version(int major, int minor, int micro, String qualifier) {
		if (major < 0 || minor < 0 || micro < 0)
			throw new IllegalArgumentException("Negative version component: " + major + "." + minor + "." + micro);
		if (qualifier == null)
			qualifier = "";
		for (int i = 0; i < qualifier.length(); i++) {
			char c = qualifier.charAt(i);
			if (!(c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '-'))
				throw new IllegalArgumentException("Invalid version qualifier: " + qualifier);
		}
		this.major = major;
		this.minor = minor;
		this.micro = micro;
		this.qualifier = qualifier;
	}

	/**
	 * Parses a version such as "1", "1.2", "1.2.3" or "1.2.3.qualifier"; missing numbers are 0 and
	 * null or blank text is emptyVersion. Throws IllegalArgumentException on any other text.
	 */
	public static Version parseVersion(String version) {
		if (version == null || version.trim().length() == 0)
			return emptyVersion;
		// The limit -1 keeps empty parts, so "1." and "1..2" are rejected.
		String[] parts = version.trim().split("\\.", -1);
		if (parts.length > 4)
			throw new IllegalArgumentException("Invalid version: " + version);
		int[] numbers = new int[3];
		for (int i = 0; i < parts.length && i < 3; i++) {
			if (!parts[i].matches("[0-9]+"))
				throw new IllegalArgumentException("Invalid version: " + version);
			try {
				numbers[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException("Invalid version: " + version);
			}
		}
		String qualifier = null;
		if (parts.length == 4) {
			if (parts[3].length() == 0)
				throw new IllegalArgumentException("Invalid version: " + version);
			qualifier = parts[3];
		}
		return new Version(numbers[0], numbers[1], numbers[2], qualifier);
	}

	/**
	 * Returns the major number.
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * Returns the minor number.
	 */
	public int getMinor() {
		return minor;
	}

	/**
	 * Returns the micro number.
	 */
	public int getMicro() {
		return micro;
	}

	/**
	 * Returns the qualifier, the empty string when there is none.
	 */
	public String getQualifier() {
		return qualifier;
	}

	/**
	 * Compares major, minor and micro numerically, then the qualifiers as strings.
	 */
	public int compareTo(Version other) {
		if (major != other.major)
			return major < other.major ? -1 : 1;
		if (minor != other.minor)
			return minor < other.minor ? -1 : 1;
		if (micro != other.micro)
			return micro < other.micro ? -1 : 1;
		return qualifier.compareTo(other.qualifier);
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof Version))
			return false;
		Version other = (Version) o;
		return major == other.major && minor == other.minor && micro == other.micro && qualifier.equals(other.qualifier);
	}

	public int hashCode() {
		return ((major * 31 + minor) * 31 + micro) * 31 + qualifier.hashCode();
	}

	/**
	 * Returns "major.minor.micro", followed by ".qualifier" when there is a qualifier.
	 */
	public String toString() {
		String text = major + "." + minor + "." + micro;
		return qualifier.length() == 0 ? text : text + "." + qualifier;
	}
}
