package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.model.UserEnablementType;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The enablements (paid editions such as FREELANCE) a user must hold to run the profile. The
 * scopes' enablements add up when merged.
 */
public class ClientBlueprintEnablements extends ClientBlueprintRequirement {

	static final String TYPE = "enablements";

	private Set<UserEnablementType> requiredEnablements = new LinkedHashSet<UserEnablementType>();

	/**
	 * Creates a requirement for no enablement.
	 */
	public ClientBlueprintEnablements() {
	}

	/**
	 * Returns the enablements needed to run the profile; the set may be changed.
	 */
	public Collection<UserEnablementType> getRequiredEnablements() {
		return requiredEnablements;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getKey() {
		return TYPE;
	}

	@Override
	void validate() {
		// an empty set requires nothing
	}

	@Override
	public ClientBlueprintEnablements clone() {
		ClientBlueprintEnablements copy = (ClientBlueprintEnablements) super.clone();
		copy.requiredEnablements = new LinkedHashSet<UserEnablementType>(requiredEnablements);
		return copy;
	}

	@Override
	void store(Properties properties, String prefix) {
		StringBuilder names = new StringBuilder();
		for (UserEnablementType type : requiredEnablements) {
			if (names.length() > 0) {
				names.append(',');
			}
			names.append(type.name());
		}
		put(properties, prefix, "enablements", names.toString());
	}

	@Override
	void load(Properties properties, String prefix) {
		requiredEnablements.clear();
		String names = properties.getProperty(prefix + "enablements", "");
		for (String name : names.split(",")) {
			if (name.trim().length() > 0) {
				try {
					requiredEnablements.add(UserEnablementType.valueOf(name.trim()));
				} catch (IllegalArgumentException e) {
					// an enablement this client does not know is dropped
				}
			}
		}
	}
}
