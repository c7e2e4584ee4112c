package com.privavik.pulse2.model;

import java.util.Date;

/**
 * Paid access of a user, full or as a trial, with the date and reason it expires.
 */
public class UserEnablement {

	private int id;
	private User user;
	private UserEnablementType type;
	private boolean trial;
	private Date expiresOn;
	private UserEnablementExpiresReason expiresReason;
	private String expiresReasonDetails;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public UserEnablement() {
	}

	/**
	 * Returns the enablement's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the enablement's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the enabled user.
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Sets the enabled user.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Returns the kind of access.
	 */
	public UserEnablementType getType() {
		return type;
	}

	/**
	 * Sets the kind of access.
	 */
	public void setType(UserEnablementType type) {
		this.type = type;
	}

	/**
	 * Returns whether the access is a trial.
	 */
	public boolean isTrial() {
		return trial;
	}

	/**
	 * Sets whether the access is a trial.
	 */
	public void setTrial(boolean trial) {
		this.trial = trial;
	}

	/**
	 * Returns the date the access expires, or null when it does not expire.
	 */
	public Date getExpiresOn() {
		return expiresOn;
	}

	/**
	 * Sets the date the access expires, or null when it does not expire.
	 */
	public void setExpiresOn(Date expiresOn) {
		this.expiresOn = expiresOn;
	}

	/**
	 * Returns why the access expires.
	 */
	public UserEnablementExpiresReason getExpiresReason() {
		return expiresReason;
	}

	/**
	 * Sets why the access expires.
	 */
	public void setExpiresReason(UserEnablementExpiresReason expiresReason) {
		this.expiresReason = expiresReason;
	}

	/**
	 * Returns further details on why the access expired.
	 */
	public String getExpiresReasonDetails() {
		return expiresReasonDetails;
	}

	/**
	 * Sets further details on why the access expired.
	 */
	public void setExpiresReasonDetails(String expiresReasonDetails) {
		this.expiresReasonDetails = expiresReasonDetails;
	}

	/**
	 * Two UserEnablement objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof UserEnablement && id == ((UserEnablement) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
