package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Properties;

/**
 * A group the profile is shared with, and what the group's members may do with it.
 */
public class ClientBlueprintSharedWithGroup extends ClientBlueprintShare<ClientBlueprintSharedWithGroup.Permission> {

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

	/**
	 * Creates a share with no group yet.
	 */
	public ClientBlueprintSharedWithGroup() {
		super(Permission.class);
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
		return (ClientBlueprintSharedWithGroup) super.clone();
	}

	@Override
	void store(Properties properties, String prefix) {
		put(properties, prefix, "groupID", String.valueOf(groupID));
		put(properties, prefix, "groupName", groupName);
		storePermissions(properties, prefix);
	}

	@Override
	void load(Properties properties, String prefix) {
		groupID = getInt(properties, prefix, "groupID", 0);
		groupName = properties.getProperty(prefix + "groupName");
		loadPermissions(properties, prefix);
	}
}
