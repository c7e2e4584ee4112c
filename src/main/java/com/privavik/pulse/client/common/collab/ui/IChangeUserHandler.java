package com.privavik.pulse.client.common.collab.ui;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Switches the session to another user: reloads the user's data and tells the user-changed
 * listeners.
 */
public interface IChangeUserHandler {

	/**
	 * Switches to the user with the given id and user name.
	 */
	void changeUser(int userId, String username, IProgressMonitor monitor);
}
