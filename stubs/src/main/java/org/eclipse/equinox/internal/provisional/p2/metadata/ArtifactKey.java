// Part of the small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves:
// a plain implementation that the metadata reader creates.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import org.eclipse.equinox.internal.provisional.p2.core.Version;

/**
 * A plain artifact key.
 */
public class ArtifactKey implements IArtifactKey {

	private final String classifier;
	private final String id;
	private final Version version;

	/**
	 * Creates the key of an artifact.
	 */
	public ArtifactKey(String classifier, String id, Version version) {
		this.classifier = classifier;
		this.id = id;
		this.version = version;
	}

	public String getClassifier() {
		return classifier;
	}

	public String getId() {
		return id;
	}

	public Version getVersion() {
		return version;
	}

	/**
	 * Returns "classifier,id,version".
	 */
	public String toString() {
		return classifier + "," + id + "," + version;
	}
}
