package com.privavik.pulse2.model;

/**
 * A notification carrying a message only.
 */
public class InformationalNotification extends RealmMemberNotification {

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public InformationalNotification() {
	}
}
