package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Properties;

/**
 * A realm member the profile is shared with, and what the member may do with it.
 */
public class ClientBlueprintSharedWithMember extends ClientBlueprintShare<ClientBlueprintSharedWithMember.Permission> {

	static final String TYPE = "sharedmember";

	/**
	 * What a member may do with a shared profile.
	 */
	public enum Permission {
		OWNER, EDIT, RESHARE
	}

	private int memberID;

	private String displayName;

	/**
	 * Creates a share with no member yet.
	 */
	public ClientBlueprintSharedWithMember() {
		super(Permission.class);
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
		return (ClientBlueprintSharedWithMember) super.clone();
	}

	@Override
	void store(Properties properties, String prefix) {
		put(properties, prefix, "memberID", String.valueOf(memberID));
		put(properties, prefix, "displayName", displayName);
		storePermissions(properties, prefix);
	}

	@Override
	void load(Properties properties, String prefix) {
		memberID = getInt(properties, prefix, "memberID", 0);
		displayName = properties.getProperty(prefix + "displayName");
		loadPermissions(properties, prefix);
	}
}
