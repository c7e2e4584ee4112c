// Stand-in for the client library's IModelContext (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.model.core;

/**
 * A session on the server's model.
 */
public interface IModelContext {

	/**
	 * Runs the named server method for the given type with the given arguments.
	 */
	ExecuteResult execute(Class<?> type, String query, String[] args);
}
