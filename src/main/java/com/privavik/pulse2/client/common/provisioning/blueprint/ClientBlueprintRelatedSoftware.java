package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.Properties;

/**
 * A capability (namespace and name) that came into the profile along with a piece of catalog
 * software, such as an optional part the user picked when adding the software.
 */
public class ClientBlueprintRelatedSoftware extends ClientBlueprintRequirement {

	static final String TYPE = "related";

	private int catalogSoftwareID;

	private String namespace;

	private String name;

	/**
	 * Creates an empty related software requirement.
	 */
	public ClientBlueprintRelatedSoftware() {
	}

	/**
	 * Returns the catalog id of the software the capability came with.
	 */
	public int getCatalogSoftwareID() {
		return catalogSoftwareID;
	}

	/**
	 * Sets the catalog id of the software the capability came with.
	 */
	public void setCatalogSoftwareID(int catalogSoftwareID) {
		this.catalogSoftwareID = catalogSoftwareID;
	}

	/**
	 * Returns the capability's namespace.
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Sets the capability's namespace.
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * Returns the capability's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the capability's name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getKey() {
		return TYPE + ":" + catalogSoftwareID + ":" + namespace + "/" + name;
	}

	@Override
	void validate() throws InvalidRequirementException {
		if (catalogSoftwareID <= 0 || namespace == null || name == null) {
			throw new InvalidRequirementException("A related software requirement needs a software id, a namespace and a name.");
		}
	}

	@Override
	void store(Properties properties, String prefix) {
		put(properties, prefix, "catalogSoftwareID", String.valueOf(catalogSoftwareID));
		put(properties, prefix, "namespace", namespace);
		put(properties, prefix, "name", name);
	}

	@Override
	void load(Properties properties, String prefix) {
		catalogSoftwareID = getInt(properties, prefix, "catalogSoftwareID", 0);
		namespace = properties.getProperty(prefix + "namespace");
		name = properties.getProperty(prefix + "name");
	}
}
