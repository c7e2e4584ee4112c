package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;
import java.util.Properties;

import org.eclipse.equinox.internal.provisional.p2.core.VersionRange;

/**
 * A capability the profile installs straight from an update site, such as a p2 installable unit
 * (namespace "org.eclipse.equinox.p2.iu", name the unit's id) in a range of versions.
 */
@SuppressWarnings("restriction")
public class ClientBlueprintRequiredCapability extends ClientBlueprintRequirement {

	static final String TYPE = "capability";

	private String namespace;

	private String name;

	private VersionRange range = VersionRange.emptyRange;

	private URI updateSiteURI;

	/**
	 * Creates an empty capability requirement that accepts any version.
	 */
	public ClientBlueprintRequiredCapability() {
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

	/**
	 * Returns the versions of the capability that satisfy the requirement.
	 */
	public VersionRange getOmniRange() {
		return range;
	}

	/**
	 * Sets the versions that satisfy the requirement; VersionRange.emptyRange accepts any version.
	 */
	public void setOmniRange(VersionRange range) {
		this.range = range == null ? VersionRange.emptyRange : range;
	}

	/**
	 * Returns the update site the capability is installed from, or null.
	 */
	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	/**
	 * Sets the update site the capability is installed from.
	 */
	public void setUpdateSiteURI(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getKey() {
		return TYPE + ":" + namespace + "/" + name;
	}

	@Override
	void validate() throws InvalidRequirementException {
		if (namespace == null || name == null) {
			throw new InvalidRequirementException("A capability requirement needs a namespace and a name.");
		}
	}

	@Override
	void store(Properties properties, String prefix) {
		put(properties, prefix, "namespace", namespace);
		put(properties, prefix, "name", name);
		put(properties, prefix, "range", range.toString());
		put(properties, prefix, "uri", updateSiteURI == null ? null : updateSiteURI.toString());
	}

	@Override
	void load(Properties properties, String prefix) {
		namespace = properties.getProperty(prefix + "namespace");
		name = properties.getProperty(prefix + "name");
		String text = properties.getProperty(prefix + "range");
		range = VersionRange.emptyRange;
		if (text != null) {
			try {
				range = new VersionRange(text);
			} catch (IllegalArgumentException e) {
				// an unreadable range accepts any version
			}
		}
		updateSiteURI = ClientBlueprintUpdateSite.toURI(properties.getProperty(prefix + "uri"));
	}
}
