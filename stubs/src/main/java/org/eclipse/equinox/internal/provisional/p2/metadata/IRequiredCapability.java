// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import org.eclipse.equinox.internal.provisional.p2.core.VersionRange;

/**
 * A capability a unit needs: a name in a namespace, within a version range.
 */
public interface IRequiredCapability {

	/**
	 * Returns the namespace, e.g. IInstallableUnit.NAMESPACE_IU_ID.
	 */
	public String getNamespace();

	/**
	 * Returns the name within the namespace.
	 */
	public String getName();

	/**
	 * Returns the accepted versions.
	 */
	public VersionRange getRange();

	/**
	 * Tells whether the unit installs without this capability too.
	 */
	public boolean isOptional();
}
