package com.privavik.pulse.client.common.collab.ui;

/**
 * Told when the current user's data (groups, members, shared profiles) has been read again from
 * the server. May be called on any thread.
 */
public interface IUserRefreshedListener {

	/**
	 * The current user's data has been read again; the same ClientUser object holds it.
	 */
	void userRefreshed();
}
