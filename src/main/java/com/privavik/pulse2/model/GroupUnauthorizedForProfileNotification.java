package com.privavik.pulse2.model;

/**
 * Tells a member a blueprint is no longer shared with one of his groups.
 */
public class GroupUnauthorizedForProfileNotification extends RealmMemberNotification {

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public GroupUnauthorizedForProfileNotification() {
	}
}
