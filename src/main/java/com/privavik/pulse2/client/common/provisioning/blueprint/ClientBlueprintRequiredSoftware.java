package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Properties;

/**
 * A piece of software from the realm's software catalog that the profile installs, known by its
 * catalog id (the id of the realm's RealmSoftware).
 */
public class ClientBlueprintRequiredSoftware extends ClientBlueprintRequirement {

	static final String TYPE = "software";

	private int catalogSoftwareID;

	/**
	 * Creates a requirement for no software yet.
	 */
	public ClientBlueprintRequiredSoftware() {
	}

	/**
	 * Returns the catalog id of the software.
	 */
	public int getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	/**
	 * Sets the catalog id of the software.
	 */
	public void setCatalogSoftwareID(int catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getKey() {
		return TYPE + ":" + catalogSoftwareID;
	}

	@Override
	void validate() throws InvalidRequirementException {
		if (catalogSoftwareID <= 0) {
			throw new InvalidRequirementException("A software requirement needs a catalog software id.");
		}
	}

	@Override
	void store(Properties properties, String prefix) {
		put(properties, prefix, "catalogSoftwareID", String.valueOf(catalogSoftwareID));
	}

	@Override
	void load(Properties properties, String prefix) {
		catalogSoftwareID = getInt(properties, prefix, "catalogSoftwareID", 0);
	}
}
