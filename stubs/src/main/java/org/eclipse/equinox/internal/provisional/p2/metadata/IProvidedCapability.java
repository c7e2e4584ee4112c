// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import org.eclipse.equinox.internal.provisional.p2.core.Version;

/**
 * A capability a unit offers: a name in a namespace, at a version.
 */
public interface IProvidedCapability {

	/**
	 * Returns the namespace, e.g. IInstallableUnit.NAMESPACE_IU_ID.
	 */
	public String getNamespace();

	/**
	 * Returns the name within the namespace.
	 */
	public String getName();

	/**
	 * Returns the version offered.
	 */
	public Version getVersion();
}
