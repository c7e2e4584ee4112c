package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Properties;

/**
 * One requirement of a client blueprint: its branding, its enablements, a piece of software, a
 * capability, an update site or a share. Requirements sort by kind and then by their key; two
 * requirements with the same key stand for the same thing, so a scope holds at most one of them.
 */
public abstract class ClientBlueprintRequirement implements Comparable<ClientBlueprintRequirement>, Cloneable {

	/** The kinds of requirement in their sort order, by the type names of the kept files. */
	private static final String[] TYPES = { ClientBlueprintBranding.TYPE, ClientBlueprintEnablements.TYPE,
			ClientBlueprintUpdateSite.TYPE, ClientBlueprintRequiredSoftware.TYPE, ClientBlueprintRelatedSoftware.TYPE,
			ClientBlueprintRequiredCapability.TYPE, ClientBlueprintSharedWithGroup.TYPE,
			ClientBlueprintSharedWithMember.TYPE };

	private ClientBlueprintRequirementScope scope;

	/**
	 * Returns the scope of the blueprint this requirement belongs to, or null when it belongs to
	 * none (such as a new requirement, a clone or a merged branding).
	 */
	public ClientBlueprintRequirementScope getScopeIfKnown() {
		return scope;
	}

	void setScope(ClientBlueprintRequirementScope scope) {
		this.scope = scope;
	}

	/**
	 * Returns the name of this kind of requirement, as written in kept blueprint files.
	 */
	public abstract String getType();

	/**
	 * Returns what this requirement stands for, such as "software:12"; it is unique within a scope.
	 */
	public abstract String getKey();

	/**
	 * Throws when the requirement lacks what it must name.
	 */
	abstract void validate() throws InvalidRequirementException;

	/**
	 * Writes the fields of the requirement under the given key prefix.
	 */
	abstract void store(Properties properties, String prefix);

	/**
	 * Reads the fields of the requirement from under the given key prefix.
	 */
	abstract void load(Properties properties, String prefix);

	/**
	 * Returns a copy of this requirement that belongs to no blueprint.
	 */
	@Override
	public ClientBlueprintRequirement clone() {
		try {
			ClientBlueprintRequirement copy = (ClientBlueprintRequirement) super.clone();
			copy.scope = null;
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Orders by kind (branding first, shares last) and then by key.
	 */
	public int compareTo(ClientBlueprintRequirement other) {
		int result = rank(getType()) - rank(other.getType());
		if (result != 0) {
			return result;
		}
		return getKey().compareTo(other.getKey());
	}

	@Override
	public String toString() {
		return getKey() + (scope == null ? "" : " (" + scope + ")");
	}

	/**
	 * Returns a new empty requirement of the named kind, or null for an unknown name.
	 */
	static ClientBlueprintRequirement create(String type) {
		if (ClientBlueprintBranding.TYPE.equals(type)) {
			return new ClientBlueprintBranding();
		} else if (ClientBlueprintEnablements.TYPE.equals(type)) {
			return new ClientBlueprintEnablements();
		} else if (ClientBlueprintUpdateSite.TYPE.equals(type)) {
			return new ClientBlueprintUpdateSite();
		} else if (ClientBlueprintRequiredSoftware.TYPE.equals(type)) {
			return new ClientBlueprintRequiredSoftware();
		} else if (ClientBlueprintRelatedSoftware.TYPE.equals(type)) {
			return new ClientBlueprintRelatedSoftware();
		} else if (ClientBlueprintRequiredCapability.TYPE.equals(type)) {
			return new ClientBlueprintRequiredCapability();
		} else if (ClientBlueprintSharedWithGroup.TYPE.equals(type)) {
			return new ClientBlueprintSharedWithGroup();
		} else if (ClientBlueprintSharedWithMember.TYPE.equals(type)) {
			return new ClientBlueprintSharedWithMember();
		}
		return null;
	}

	private static int rank(String type) {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i].equals(type)) {
				return i;
			}
		}
		return TYPES.length;
	}

	/**
	 * Writes the value under prefix + name, or nothing for null.
	 */
	static void put(Properties properties, String prefix, String name, String value) {
		if (value != null) {
			properties.setProperty(prefix + name, value);
		}
	}

	/**
	 * Reads an int written by put, or the default when absent or malformed.
	 */
	static int getInt(Properties properties, String prefix, String name, int def) {
		String value = properties.getProperty(prefix + name);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
