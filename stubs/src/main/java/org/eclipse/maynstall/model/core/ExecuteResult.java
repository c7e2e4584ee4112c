// Stand-in for the client library's ExecuteResult (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.model.core;

import java.util.Collection;

/**
 * The answer of a server method: the objects it returns directly and every object it sent along.
 */
public class ExecuteResult {

	private final Object[] directObjects;

	private final Collection<?> allObjects;

	/**
	 * Creates a result of the given direct objects and all objects.
	 */
	public ExecuteResult(Object[] directObjects, Collection<?> allObjects) {
		this.directObjects = directObjects;
		this.allObjects = allObjects;
	}

	/**
	 * Returns the objects the method returns, in its order.
	 */
	public Object[] getDirectObjects() {
		return directObjects;
	}

	/**
	 * Returns every object the answer holds, the direct ones included.
	 */
	public Collection<?> getAllObjects() {
		return allObjects;
	}
}
