package com.privavik.pulse2.model;

/**
 * Authorization of a group on a customized blueprint shared with it.
 */
public class RealmCustomizedBlueprintAuthorizedGroup {

	private int id;
	private RealmCustomizedBlueprint blueprint;
	private RealmGroup group;
	private EnumSet<RealmCustomizedBlueprintAuthorizedGroupPermissions> permissions = new EnumSet<RealmCustomizedBlueprintAuthorizedGroupPermissions>(RealmCustomizedBlueprintAuthorizedGroupPermissions.class);

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmCustomizedBlueprintAuthorizedGroup() {
	}

	/**
	 * Returns the authorization's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the authorization's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the shared blueprint.
	 */
	public RealmCustomizedBlueprint getBlueprint() {
		return blueprint;
	}

	/**
	 * Sets the shared blueprint.
	 */
	public void setBlueprint(RealmCustomizedBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	/**
	 * Returns the group the blueprint is shared with.
	 */
	public RealmGroup getGroup() {
		return group;
	}

	/**
	 * Sets the group the blueprint is shared with.
	 */
	public void setGroup(RealmGroup group) {
		this.group = group;
	}

	/**
	 * Returns the group's permissions on the blueprint.
	 */
	public EnumSet<RealmCustomizedBlueprintAuthorizedGroupPermissions> getPermissions() {
		return permissions;
	}

	/**
	 * Sets the group's permissions on the blueprint.
	 */
	public void setPermissions(EnumSet<RealmCustomizedBlueprintAuthorizedGroupPermissions> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Two RealmCustomizedBlueprintAuthorizedGroup objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmCustomizedBlueprintAuthorizedGroup && id == ((RealmCustomizedBlueprintAuthorizedGroup) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
