package com.privavik.pulse2.model;

/**
 * Tells a member a blueprint was shared with one of his groups.
 */
public class GroupAuthorizedForProfileNotification extends RealmMemberNotification {

	private RealmCustomizedBlueprintAuthorizedGroup authorizedGroup;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public GroupAuthorizedForProfileNotification() {
	}

	/**
	 * Returns the authorization the group received.
	 */
	public RealmCustomizedBlueprintAuthorizedGroup getAuthorizedGroup() {
		return authorizedGroup;
	}

	/**
	 * Sets the authorization the group received.
	 */
	public void setAuthorizedGroup(RealmCustomizedBlueprintAuthorizedGroup authorizedGroup) {
		this.authorizedGroup = authorizedGroup;
	}
}
