package com.privavik.pulse2.model;

/**
 * Authorization of a single member on a customized blueprint; the blueprint's owners hold one
 * with OWNER permission.
 */
public class RealmCustomizedBlueprintAuthorizedMember {

	private int id;
	private RealmCustomizedBlueprint blueprint;
	private RealmMember member;
	private EnumSet<RealmCustomizedBlueprintAuthorizedMemberPermissions> permissions = new EnumSet<RealmCustomizedBlueprintAuthorizedMemberPermissions>(RealmCustomizedBlueprintAuthorizedMemberPermissions.class);

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmCustomizedBlueprintAuthorizedMember() {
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
	 * Returns the member the blueprint is shared with.
	 */
	public RealmMember getMember() {
		return member;
	}

	/**
	 * Sets the member the blueprint is shared with.
	 */
	public void setMember(RealmMember member) {
		this.member = member;
	}

	/**
	 * Returns the member's permissions on the blueprint.
	 */
	public EnumSet<RealmCustomizedBlueprintAuthorizedMemberPermissions> getPermissions() {
		return permissions;
	}

	/**
	 * Sets the member's permissions on the blueprint.
	 */
	public void setPermissions(EnumSet<RealmCustomizedBlueprintAuthorizedMemberPermissions> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Two RealmCustomizedBlueprintAuthorizedMember objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmCustomizedBlueprintAuthorizedMember && id == ((RealmCustomizedBlueprintAuthorizedMember) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
