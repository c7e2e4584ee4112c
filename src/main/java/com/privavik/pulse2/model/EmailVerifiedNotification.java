package com.privavik.pulse2.model;

/**
 * Tells a member one of his email addresses was verified.
 */
public class EmailVerifiedNotification extends RealmMemberNotification {

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public EmailVerifiedNotification() {
	}
}
