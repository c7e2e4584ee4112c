package com.privavik.pulse2.model;

/**
 * An email address of a user; the address itself is its id.
 */
public class UserEmail {

	private String id;
	private User user;
	private boolean verified;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public UserEmail() {
	}

	/**
	 * Returns the email address.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the email address.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the user owning the address.
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Sets the user owning the address.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Returns whether the address has been verified.
	 */
	public boolean isVerified() {
		return verified;
	}

	/**
	 * Sets whether the address has been verified.
	 */
	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	/**
	 * Two UserEmail objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof UserEmail && id != null && id.equals(((UserEmail) obj).getId());
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
