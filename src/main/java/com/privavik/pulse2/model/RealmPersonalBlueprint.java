package com.privavik.pulse2.model;

/**
 * The personal part of a member blueprint: the software and update sites its member added for
 * himself alone.
 */
public class RealmPersonalBlueprint extends AbstractRealmBlueprint {

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmPersonalBlueprint() {
	}

	/**
	 * Two RealmPersonalBlueprint objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmPersonalBlueprint && getId() == ((RealmPersonalBlueprint) obj).getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}
}
