// Stand-in for the client library's SearchCriteria (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.model.core;

import java.util.ArrayList;
import java.util.List;

/**
 * What a search looks for: objects of a type that meet every constraint.
 */
public class SearchCriteria {

	private final Class<?> type;

	private final List<Constraint> constraints = new ArrayList<Constraint>();

	private final ConstraintFactory constraintFactory = new ConstraintFactory();

	/**
	 * Creates criteria for objects of the given type.
	 */
	public SearchCriteria(Class<?> type) {
		this.type = type;
	}

	/**
	 * Returns the type of the objects searched for.
	 */
	public Class<?> getType() {
		return type;
	}

	/**
	 * Returns the factory for the constraints of these criteria.
	 */
	public ConstraintFactory getConstraintFactory() {
		return constraintFactory;
	}

	/**
	 * Adds a constraint that the objects found must meet.
	 */
	public void addConstraint(Constraint constraint) {
		constraints.add(constraint);
	}

	/**
	 * Returns the constraints added so far.
	 */
	public List<Constraint> getConstraints() {
		return constraints;
	}
}
