// Stand-in for the client library's search constraint (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.model.core;

/**
 * A search constraint: the named attribute must equal the value.
 */
public class Constraint {

	private final String attribute;

	private final Object value;

	/**
	 * Creates a constraint that the attribute equals the value.
	 */
	public Constraint(String attribute, Object value) {
		this.attribute = attribute;
		this.value = value;
	}

	/**
	 * Returns the attribute name, e.g. "PubliclyVisible".
	 */
	public String getAttribute() {
		return attribute;
	}

	/**
	 * Returns the value the attribute must equal.
	 */
	public Object getValue() {
		return value;
	}
}
