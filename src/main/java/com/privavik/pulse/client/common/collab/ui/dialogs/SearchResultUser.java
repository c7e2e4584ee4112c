package com.privavik.pulse.client.common.collab.ui.dialogs;

/**
 * A user found by a user search: his member in the searched realm, his name and the e-mail
 * address he was found by.
 */
public class SearchResultUser {

	private final int memberId;

	private final String displayName;

	private final String email;

	/**
	 * Creates the result for the realm member with the given id.
	 */
	public SearchResultUser(int memberId, String displayName, String email) {
		this.memberId = memberId;
		this.displayName = displayName;
		this.email = email;
	}

	/**
	 * Returns the id of the user's member in the searched realm.
	 */
	public int getMemberId() {
		return memberId;
	}

	/**
	 * Returns the name shown for the user.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns the e-mail address the user was found by.
	 */
	public String getEmail() {
		return email;
	}
}
