package com.privavik.pulse2.model;

/**
 * Tells a member he was invited to a group; he may accept or decline.
 */
public class UserInvitedToGroupNotification extends RealmMemberNotification {

	private RealmGroupMember groupMembership;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public UserInvitedToGroupNotification() {
	}

	/**
	 * Returns the pending membership the invitation is for.
	 */
	public RealmGroupMember getGroupMembership() {
		return groupMembership;
	}

	/**
	 * Sets the pending membership the invitation is for.
	 */
	public void setGroupMembership(RealmGroupMember groupMembership) {
		this.groupMembership = groupMembership;
	}
}
