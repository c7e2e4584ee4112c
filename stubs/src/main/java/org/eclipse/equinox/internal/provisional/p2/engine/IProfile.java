// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.engine;

/**
 * An installed profile: the set of units installed into one install folder.
 */
public interface IProfile {

	/**
	 * The property holding the path of the folder the profile is installed into.
	 */
	public static final String PROP_INSTALL_FOLDER = "org.eclipse.equinox.p2.installFolder";

	/**
	 * The property holding the path of the folder the profile's artifacts are cached in.
	 */
	public static final String PROP_CACHE = "org.eclipse.equinox.p2.cache";

	/**
	 * Returns one property, or null.
	 */
	public String getProperty(String key);
}
