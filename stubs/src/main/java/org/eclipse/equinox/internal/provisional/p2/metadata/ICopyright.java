// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import java.net.URI;

/**
 * The copyright notice of a unit.
 */
public interface ICopyright {

	/**
	 * Returns the notice text.
	 */
	public String getBody();

	/**
	 * Returns where the notice is published, or null.
	 */
	public URI getLocation();
}
