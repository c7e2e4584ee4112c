package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

/**
 * A group the profile is shared with, and what the group's members may do with it.
 */
public class ClientBlueprintSharedWithGroup extends ClientBlueprintRequirement {

	static final String TYPE = "sharedgroup";

	/**
	 * What the members of a group may do with a shared profile: every member (EVERYONE_*) or the
	 * group's administrators (GROUPADMIN_*) own, edit or reshare it.
	 */
	public enum Permission {
		EVERYONE_OWNER, EVERYONE_EDIT, EVERYONE_RESHARE, GROUPADMIN_OWNER, GROUPADMIN_EDIT, GROUPADMIN_RESHARE
	}

	private int groupID;

	private String groupName;

	private Set<Permission> permissions = EnumSet.noneOf(Permission.class);

	/**
	 * Creates a share with no group yet.
	 */
	public ClientBlueprintSharedWithGroup() {
	}

	/**
	 * Returns the id of the group (its RealmGroup id).
	 */
	public int getGroupID() {
		return groupID;
	}

	/**
	 * Sets the id of the group.
	 */
	public void setGroupID(int groupID) {
		this.groupID = groupID;
	}

	/**
	 * Returns the group's name, or null.
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Sets the group's name.
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Returns the group's permissions on the profile; the set may be changed.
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
		return TYPE + ":" + groupID;
	}

	@Override
	void validate() throws InvalidRequirementException {
		if (groupID <= 0) {
			throw new InvalidRequirementException("A group share needs the group's id.");
		}
	}

	@Override
	public ClientBlueprintSharedWithGroup clone() {
		ClientBlueprintSharedWithGroup copy = (ClientBlueprintSharedWithGroup) super.clone();
		copy.permissions = EnumSet.noneOf(Permission.class);
		copy.permissions.addAll(permissions);
		return copy;
	}

	@Override
	void store(Properties properties, String prefix) {
		put(properties, prefix, "groupID", String.valueOf(groupID));
		put(properties, prefix, "groupName", groupName);
		StringBuilder names = new StringBuilder();
		for (Permission permission : permissions) {
			names.append(names.length() > 0 ? "," : "").append(permission.name());
		}
		put(properties, prefix, "permissions", names.toString());
	}

	@Override
	void load(Properties properties, String prefix) {
		groupID = getInt(properties, prefix, "groupID", 0);
		groupName = properties.getProperty(prefix + "groupName");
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
