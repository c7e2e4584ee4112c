// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import java.net.URI;

/**
 * The license a user accepts before a unit is installed.
 */
public interface ILicense {

	/**
	 * Returns the license text.
	 */
	public String getBody();

	/**
	 * Returns where the license is published, or null.
	 */
	public URI getLocation();
}
