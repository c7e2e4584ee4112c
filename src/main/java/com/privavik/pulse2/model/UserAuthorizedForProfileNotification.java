package com.privavik.pulse2.model;

/**
 * Tells a member a blueprint was shared with him.
 */
public class UserAuthorizedForProfileNotification extends RealmMemberNotification {

	private RealmCustomizedBlueprintAuthorizedMember authorizedMember;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public UserAuthorizedForProfileNotification() {
	}

	/**
	 * Returns the authorization the member received.
	 */
	public RealmCustomizedBlueprintAuthorizedMember getAuthorizedMember() {
		return authorizedMember;
	}

	/**
	 * Sets the authorization the member received.
	 */
	public void setAuthorizedMember(RealmCustomizedBlueprintAuthorizedMember authorizedMember) {
		this.authorizedMember = authorizedMember;
	}
}
