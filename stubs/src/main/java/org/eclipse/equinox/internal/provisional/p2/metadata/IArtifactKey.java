// Small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves. Only the
// members this project uses are here.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import org.eclipse.equinox.internal.provisional.p2.core.Version;

/**
 * Names one artifact (file) of a unit by classifier, id and version.
 */
public interface IArtifactKey {

	/**
	 * Returns the kind of artifact, e.g. "osgi.bundle".
	 */
	public String getClassifier();

	/**
	 * Returns the artifact's id.
	 */
	public String getId();

	/**
	 * Returns the artifact's version.
	 */
	public Version getVersion();
}
