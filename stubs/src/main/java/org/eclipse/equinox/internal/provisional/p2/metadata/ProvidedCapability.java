// Part of the small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves:
// a plain implementation that the metadata reader creates.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import org.eclipse.equinox.internal.provisional.p2.core.Version;

/**
 * A plain provided capability.
 */
public class ProvidedCapability implements IProvidedCapability {

	private final String namespace;
	private final String name;
	private final Version version;

	/**
	 * Creates a capability offering the name in the namespace at the version.
	 */
	public ProvidedCapability(String namespace, String name, Version version) {
		this.namespace = namespace;
		this.name = name;
		this.version = version;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public Version getVersion() {
		return version;
	}
}
