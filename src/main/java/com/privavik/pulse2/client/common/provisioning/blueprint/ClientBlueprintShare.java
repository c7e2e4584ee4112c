package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.EnumSet;
import java.util.Properties;
import java.util.Set;

/**
 * A share of the profile with a group or a member, and the permissions it grants.
 */
public abstract class ClientBlueprintShare<P extends Enum<P>> extends ClientBlueprintRequirement {

	private final Class<P> permissionType;

	private Set<P> permissions;

	/**
	 * Creates a share granting no permission of the given kind yet.
	 */
	ClientBlueprintShare(Class<P> permissionType) {
		this.permissionType = permissionType;
		this.permissions = EnumSet.noneOf(permissionType);
	}

	/**
	 * Returns the share's permissions on the profile; the set may be changed.
	 */
	public Set<P> getPermissions() {
		return permissions;
	}

	@Override
	public ClientBlueprintShare<P> clone() {
		@SuppressWarnings("unchecked")
		ClientBlueprintShare<P> copy = (ClientBlueprintShare<P>) super.clone();
		copy.permissions = EnumSet.noneOf(permissionType);
		copy.permissions.addAll(permissions);
		return copy;
	}

	/**
	 * Writes the permissions under prefix + "permissions", comma separated.
	 */
	void storePermissions(Properties properties, String prefix) {
		StringBuilder names = new StringBuilder();
		for (P permission : permissions) {
			names.append(names.length() > 0 ? "," : "").append(permission.name());
		}
		put(properties, prefix, "permissions", names.toString());
	}

	/**
	 * Reads the permissions written by storePermissions.
	 */
	void loadPermissions(Properties properties, String prefix) {
		permissions.clear();
		for (String name : properties.getProperty(prefix + "permissions", "").split(",")) {
			try {
				if (name.trim().length() > 0) {
					permissions.add(Enum.valueOf(permissionType, name.trim()));
				}
			} catch (IllegalArgumentException e) {
				// a permission this client does not know grants nothing
			}
		}
	}
}
