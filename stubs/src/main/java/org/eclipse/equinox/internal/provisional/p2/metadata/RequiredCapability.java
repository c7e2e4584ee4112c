// Part of the small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves:
// a plain implementation that the metadata reader creates.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import org.eclipse.equinox.internal.provisional.p2.core.VersionRange;

/**
 * A plain required capability.
 */
public class RequiredCapability implements IRequiredCapability {

	private final String namespace;
	private final String name;
	private final VersionRange range;
	private final boolean optional;

	/**
	 * Creates a requirement of the name in the namespace within the range; a null range is
	 * VersionRange.emptyRange.
	 */
	public RequiredCapability(String namespace, String name, VersionRange range, boolean optional) {
		this.namespace = namespace;
		this.name = name;
		this.range = range != null ? range : VersionRange.emptyRange;
		this.optional = optional;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public VersionRange getRange() {
		return range;
	}

	public boolean isOptional() {
		return optional;
	}
}
