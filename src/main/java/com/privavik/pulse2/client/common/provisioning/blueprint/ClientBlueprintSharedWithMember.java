package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

/**
 * A realm member the profile is shared with, and what the member may do with it.
 */
public class ClientBlueprintSharedWithMember extends ClientBlueprintRequirement {

	static final String TYPE = "sharedmember";

	/**
	 * What a member may do with a shared profile.
	 */
	public enum Permission {
		OWNER, EDIT, RESHARE
	}

	private int memberID;

	private String displayName;

	private Set<Permission> permissions = EnumSet.noneOf(Permission.class);

	/**
	 * Creates a share with no member yet.
	 */
	public ClientBlueprintSharedWithMember() {
	}

	/**
	 * Returns the id of the member (its RealmMember id).
	 */
	public int getMemberID() {
		return memberID;
	}

	/**
	 * Sets the id of the member.
	 */
	public void setMemberID(int memberID) {
		this.memberID = memberID;
	}

	/**
	 * Returns the member's display name, or null.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Sets the member's display name.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns the member's permissions on the profile; the set may be changed.
	 */
	public Set<Permission> getPermissions() {
		return permissions;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getKey() {
		return TYPE + ":" + memberID;
	}

	@Override
	void validate() throws InvalidRequirementException {
		if (memberID <= 0) {
			throw new InvalidRequirementException("A member share needs the member's id.");
		}
	}

	@Override
	public ClientBlueprintSharedWithMember clone() {
		ClientBlueprintSharedWithMember copy = (ClientBlueprintSharedWithMember) super.clone();
		copy.permissions = EnumSet.noneOf(Permission.class);
		copy.permissions.addAll(permissions);
		return copy;
	}

	@Override
	void store(Properties properties, String prefix) {
		put(properties, prefix, "memberID", String.valueOf(memberID));
		put(properties, prefix, "displayName", displayName);
		StringBuilder names = new StringBuilder();
		for (Permission permission : permissions) {
			names.append(names.length() > 0 ? "," : "").append(permission.name());
		}
		put(properties, prefix, "permissions", names.toString());
	}

	@Override
	void load(Properties properties, String prefix) {
		memberID = getInt(properties, prefix, "memberID", 0);
		displayName = properties.getProperty(prefix + "displayName");
		permissions.clear();
		for (String name : properties.getProperty(prefix + "permissions", "").split(",")) {
			try {
				if (name.trim().length() > 0) {
					permissions.add(Permission.valueOf(name.trim()));
				}
			} catch (IllegalArgumentException e) {
				// a permission this client does not know grants nothing
			}
		}
	}
}
