package com.privavik.pulse2.model;

import java.util.Date;

/**
 * A notification for a realm member; the subtypes tell what happened.
 */
public abstract class RealmMemberNotification {

	private int id;
	private RealmMember member;
	private Date notifiedAt;
	private String displayedTitle;
	private String displayedMessage;
	private boolean read;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmMemberNotification() {
	}

	/**
	 * Returns the notification's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the notification's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the member notified.
	 */
	public RealmMember getMember() {
		return member;
	}

	/**
	 * Sets the member notified.
	 */
	public void setMember(RealmMember member) {
		this.member = member;
	}

	/**
	 * Returns when the member was notified.
	 */
	public Date getNotifiedAt() {
		return notifiedAt;
	}

	/**
	 * Sets when the member was notified.
	 */
	public void setNotifiedAt(Date notifiedAt) {
		this.notifiedAt = notifiedAt;
	}

	/**
	 * Returns the title shown for the notification.
	 */
	public String getDisplayedTitle() {
		return displayedTitle;
	}

	/**
	 * Sets the title shown for the notification.
	 */
	public void setDisplayedTitle(String displayedTitle) {
		this.displayedTitle = displayedTitle;
	}

	/**
	 * Returns the message shown for the notification.
	 */
	public String getDisplayedMessage() {
		return displayedMessage;
	}

	/**
	 * Sets the message shown for the notification.
	 */
	public void setDisplayedMessage(String displayedMessage) {
		this.displayedMessage = displayedMessage;
	}

	/**
	 * Returns whether the member has read the notification.
	 */
	public boolean hasBeenRead() {
		return read;
	}

	/**
	 * Sets whether the member has read the notification.
	 */
	public void setRead(boolean read) {
		this.read = read;
	}

	/**
	 * Marks the notification as read.
	 */
	public void markRead() {
		read = true;
	}

	/**
	 * Two RealmMemberNotification objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmMemberNotification && id == ((RealmMemberNotification) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
