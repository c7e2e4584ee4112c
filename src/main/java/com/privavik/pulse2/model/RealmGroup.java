package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A group of realm members, with the customized blueprints shared with it.
 */
public class RealmGroup {

	private int id;
	private String name;
	private Realm realm;
	private Set<RealmGroupMember> members = new LinkedHashSet<RealmGroupMember>();
	private Set<RealmCustomizedBlueprintAuthorizedGroup> authorizedBlueprints = new LinkedHashSet<RealmCustomizedBlueprintAuthorizedGroup>();

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmGroup() {
	}

	/**
	 * Returns the group's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the group's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the group's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the group's name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the realm of the group.
	 */
	public Realm getRealm() {
		return realm;
	}

	/**
	 * Sets the realm of the group.
	 */
	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	/**
	 * Returns the group's memberships, pending ones included.
	 */
	public Set<RealmGroupMember> getMembers() {
		return members;
	}

	/**
	 * Sets the group's memberships, pending ones included.
	 */
	public void setMembers(Set<RealmGroupMember> members) {
		this.members = members;
	}

	/**
	 * Returns the authorizations of the blueprints shared with the group.
	 */
	public Set<RealmCustomizedBlueprintAuthorizedGroup> getAuthorizedBlueprints() {
		return authorizedBlueprints;
	}

	/**
	 * Sets the authorizations of the blueprints shared with the group.
	 */
	public void setAuthorizedBlueprints(Set<RealmCustomizedBlueprintAuthorizedGroup> authorizedBlueprints) {
		this.authorizedBlueprints = authorizedBlueprints;
	}

	/**
	 * Two RealmGroup objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmGroup && id == ((RealmGroup) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
