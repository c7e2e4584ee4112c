package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user of the server. A user is a member of one or more realms; the display name lives here.
 */
public class User {

	private int id;
	private String name;
	private String displayName;
	private boolean anonymous;
	private Set<RealmMember> realms = new LinkedHashSet<RealmMember>();
	private Set<UserEmail> emails = new LinkedHashSet<UserEmail>();
	private Set<UserEnablement> enablements = new LinkedHashSet<UserEnablement>();

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public User() {
	}

	/**
	 * Returns the user's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the user's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the name the user signs in with.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name the user signs in with.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the name shown for the user.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the name shown for the user.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns whether this is the anonymous user of an unregistered session.
	 */
	public boolean isAnonymous() {
		return anonymous;
	}

	/**
	 * Sets whether this is the anonymous user of an unregistered session.
	 */
	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	/**
	 * Returns the user's memberships, one per realm.
	 */
	public Set<RealmMember> getRealms() {
		return realms;
	}

	/**
	 * Sets the user's memberships, one per realm.
	 */
	public void setRealms(Set<RealmMember> realms) {
		this.realms = realms;
	}

	/**
	 * Returns the user's email addresses.
	 */
	public Set<UserEmail> getEmails() {
		return emails;
	}

	/**
	 * Sets the user's email addresses.
	 */
	public void setEmails(Set<UserEmail> emails) {
		this.emails = emails;
	}

	/**
	 * Returns the paid access the user is enabled for.
	 */
	public Set<UserEnablement> getEnablements() {
		return enablements;
	}

	/**
	 * Sets the paid access the user is enabled for.
	 */
	public void setEnablements(Set<UserEnablement> enablements) {
		this.enablements = enablements;
	}

	/**
	 * Two User objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof User && id == ((User) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
