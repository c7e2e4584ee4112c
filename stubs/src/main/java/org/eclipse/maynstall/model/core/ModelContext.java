// Stand-in for the client library's ModelContext (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.model.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.maynstall.standin.StandInServer;

/**
 * A session on the server's model: gets, searches and runs server methods, and collects creates
 * and deletes until persist() sends them. The server hands out its own model objects, so setter
 * changes are seen at once and are saved by persist(). A server that cannot be reached gives a
 * java.io.UncheckedIOException (cause java.net.ConnectException).
 */
public class ModelContext implements IModelContext {

	private final List<Object> created = new ArrayList<Object>();

	private final List<Object> deleted = new ArrayList<Object>();

	/**
	 * Creates a new context on the server's model.
	 */
	public static ModelContext createModelContext() {
		return new ModelContext();
	}

	/**
	 * Returns the object of the given type with the given id, or null if there is none.
	 */
	public Object get(Class<?> type, int id) {
		return server().get(type, id);
	}

	/**
	 * Returns a new object of the given type with a fresh id; it is saved by the next persist().
	 */
	public <T> T create(Class<T> type) {
		T object = server().create(type);
		created.add(object);
		return object;
	}

	/**
	 * Marks the object for deletion by the next persist().
	 */
	public void delete(Object object) {
		deleted.add(object);
	}

	/**
	 * Sends the pending creates, deletes and setter changes to the server in one batch.
	 */
	public void persist() {
		List<Object> toCreate = new ArrayList<Object>(created);
		List<Object> toDelete = new ArrayList<Object>(deleted);
		created.clear();
		deleted.clear();
		server().persist(toCreate, toDelete);
	}

	/**
	 * Drops the cached attributes of the object; the server's objects are live, so nothing is cached.
	 */
	public void forgetAttributes(Object object) {
	}

	/**
	 * Drops the cached sets of the object, so they are read from the server again. The server's
	 * objects are live, so this changes only an object left from before the server re-read a data
	 * file that another writer changed.
	 */
	public void forgetSets(Object object, String... setNames) {
		server().refreshSets(object, setNames);
	}

	/**
	 * Returns new search criteria for objects of the given type.
	 */
	public SearchCriteria createSearchCriteria(Class<?> type) {
		return new SearchCriteria(type);
	}

	/**
	 * Returns the objects that meet the criteria.
	 */
	public Object[] search(SearchCriteria criteria) {
		return server().search(criteria);
	}

	/**
	 * Runs the named server method for the given type with the given arguments.
	 */
	public ExecuteResult execute(Class<?> type, String query, String[] args) {
		return server().execute(type, query, args);
	}

	private StandInServer server() {
		return StandInServer.getInstance();
	}
}
