// Stand-in for the client library's IModelContextPopulateListener (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.model.core;

/**
 * Listener told when a model context fills objects from the server; the callers only hold it.
 */
public interface IModelContextPopulateListener {
}
