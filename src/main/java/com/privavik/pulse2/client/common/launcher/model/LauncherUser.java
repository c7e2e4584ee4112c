package com.privavik.pulse2.client.common.launcher.model;

/**
 * A user who signed in through a launcher flow.
 */
public class LauncherUser {

	private final int id;
	private final String username;

	/**
	 * Creates the user from the server's user id and user name.
	 */
	public LauncherUser(int id, String username) {
		this.id = id;
		this.username = username;
	}

	/**
	 * Returns the server's id of the user.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the user's name.
	 */
	public String getUsername() {
		return username;
	}
}
