package com.privavik.pulse.client.common.collab.ui;

/**
 * Told when the session has switched to another user. May be called on any thread.
 */
public interface IUserChangedListener {

	/**
	 * The session's user is now the user with the given id.
	 */
	void userChanged(int id);
}
