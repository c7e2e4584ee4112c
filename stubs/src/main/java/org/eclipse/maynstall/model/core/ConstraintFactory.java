// Stand-in for the client library's search constraint factory (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.model.core;

/**
 * Makes search constraints.
 */
public class ConstraintFactory {

	/**
	 * Returns a constraint that the attribute equals the value.
	 */
	public Constraint eq(String attribute, Object value) {
		return new Constraint(attribute, value);
	}
}
