package com.privavik.pulse2.model;

/**
 * Tells a member an invitation to a group was accepted.
 */
public class InvitationAcceptedNotification extends RealmMemberNotification {

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public InvitationAcceptedNotification() {
	}
}
