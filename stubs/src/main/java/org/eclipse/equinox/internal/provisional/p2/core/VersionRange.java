// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.core;

/**
 * A range of versions between a minimum and an optional maximum, each bound included or not.
 */
public class VersionRange {

	/**
	 * The range from 0.0.0 upward, which includes every version.
	 */
	public static final VersionRange emptyRange = new VersionRange(Version.emptyVersion, true, null, true);

	private final Version minimum;
	private final boolean includeMinimum;
	private final Version maximum;
	private final boolean includeMaximum;

	/**
	 * Creates a range; a null minimum is 0.0.0 and a null maximum means no upper bound.
	 */
	public VersionRange(Version minimum, boolean includeMinimum, Version maximum, boolean includeMaximum) {
		this.minimum = minimum != null ? minimum : Version.emptyVersion;
		this.includeMinimum = includeMinimum;
		this.maximum = maximum;
		this.includeMaximum = includeMaximum;
	}

	/**
	 * Parses "[1.0,2.0)" style text (brackets include a bound, parentheses exclude it; a blank
	 * maximum is no upper bound) or a single version, which means that version or higher. Null or blank text is emptyRange. Throws
	 * IllegalArgumentException on any other text.
	 */
	public VersionRange(String range) {
		String text = range == null ? "" : range.trim();
		if (text.length() == 0) {
			minimum = Version.emptyVersion;
			includeMinimum = true;
			maximum = null;
			includeMaximum = true;
			return;
		}
		char first = text.charAt(0);
		if (first != '[' && first != '(') {
			minimum = Version.parseVersion(text);
			includeMinimum = true;
			maximum = null;
			includeMaximum = true;
			return;
		}
		char last = text.charAt(text.length() - 1);
		int comma = text.indexOf(',');
		if (text.length() < 2 || (last != ']' && last != ')') || comma < 0)
			throw new IllegalArgumentException("Invalid version range: " + range);
		minimum = Version.parseVersion(text.substring(1, comma));
		includeMinimum = first == '[';
		// A blank maximum, as in "(1.0.0,)", means no upper bound.
		String max = text.substring(comma + 1, text.length() - 1);
		maximum = max.trim().length() == 0 ? null : Version.parseVersion(max);
		includeMaximum = last == ']';
		if (maximum != null && maximum.compareTo(minimum) < 0)
			throw new IllegalArgumentException("Invalid version range: " + range);
	}

	/**
	 * Tells whether the version lies within this range.
	 */
	public boolean isIncluded(Version version) {
		if (version == null)
			return false;
		int low = version.compareTo(minimum);
		if (low < 0 || (low == 0 && !includeMinimum))
			return false;
		if (maximum == null)
			return true;
		int high = version.compareTo(maximum);
		return high < 0 || (high == 0 && includeMaximum);
	}

	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof VersionRange))
			return false;
		VersionRange other = (VersionRange) o;
		return toString().equals(other.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}

	/**
	 * Returns the minimum alone for a range with no upper bound (e.g. "0.0.0" for emptyRange),
	 * else the bracket form, e.g. "[1.0.0,2.0.0)".
	 */
	public String toString() {
		if (maximum == null)
			return includeMinimum ? minimum.toString() : "(" + minimum + ",)";
		return (includeMinimum ? "[" : "(") + minimum + "," + maximum + (includeMaximum ? "]" : ")");
	}
}
