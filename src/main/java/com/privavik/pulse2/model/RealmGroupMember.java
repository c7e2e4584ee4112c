package com.privavik.pulse2.model;

/**
 * A member's membership in a group, with his permissions there; pending until an invitation is
 * accepted.
 */
public class RealmGroupMember {

	private int id;
	private RealmGroup group;
	private RealmMember member;
	private boolean pendingAccess;
	private EnumSet<RealmGroupMemberPermissions> permissions = new EnumSet<RealmGroupMemberPermissions>(RealmGroupMemberPermissions.class);

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmGroupMember() {
	}

	/**
	 * Returns the membership's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the membership's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the group.
	 */
	public RealmGroup getGroup() {
		return group;
	}

	/**
	 * Sets the group.
	 */
	public void setGroup(RealmGroup group) {
		this.group = group;
	}

	/**
	 * Returns the member.
	 */
	public RealmMember getMember() {
		return member;
	}

	/**
	 * Sets the member.
	 */
	public void setMember(RealmMember member) {
		this.member = member;
	}

	/**
	 * Returns whether the membership awaits acceptance of its invitation.
	 */
	public boolean isPendingAccess() {
		return pendingAccess;
	}

	/**
	 * Sets whether the membership awaits acceptance of its invitation.
	 */
	public void setPendingAccess(boolean pendingAccess) {
		this.pendingAccess = pendingAccess;
	}

	/**
	 * Returns the member's permissions in the group.
	 */
	public EnumSet<RealmGroupMemberPermissions> getPermissions() {
		return permissions;
	}

	/**
	 * Sets the member's permissions in the group.
	 */
	public void setPermissions(EnumSet<RealmGroupMemberPermissions> permissions) {
		this.permissions = permissions;
	}

	/**
	 * Two RealmGroupMember objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmGroupMember && id == ((RealmGroupMember) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
