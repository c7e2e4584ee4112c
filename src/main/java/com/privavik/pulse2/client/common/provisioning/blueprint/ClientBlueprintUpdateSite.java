package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * An update site the profile installs from, used for its metadata, its artifacts or both.
 */
public class ClientBlueprintUpdateSite extends ClientBlueprintRequirement {

	static final String TYPE = "updatesite";

	private URI updateSiteURI;

	private String alias;

	private boolean metadata = true;

	private boolean artifacts = true;

	/**
	 * Creates an update site requirement without a site.
	 */
	public ClientBlueprintUpdateSite() {
	}

	/**
	 * Returns the site's location.
	 */
	public URI getUpdateSiteURI() {
		return updateSiteURI;
	}

	/**
	 * Sets the site's location.
	 */
	public void setUpdateSiteURI(URI updateSiteURI) {
		this.updateSiteURI = updateSiteURI;
	}

	/**
	 * Returns the name the site is shown under, or null.
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * Sets the name the site is shown under.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * Returns whether the site's metadata (its installable units) is used.
	 */
	public boolean isMetadata() {
		return metadata;
	}

	/**
	 * Sets whether the site's metadata is used.
	 */
	public void setMetadata(boolean metadata) {
		this.metadata = metadata;
	}

	/**
	 * Returns whether the site's artifacts (the files to download) are used.
	 */
	public boolean isArtifacts() {
		return artifacts;
	}

	/**
	 * Sets whether the site's artifacts are used.
	 */
	public void setArtifacts(boolean artifacts) {
		this.artifacts = artifacts;
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	public String getKey() {
		return TYPE + ":" + updateSiteURI;
	}

	@Override
	void validate() throws InvalidRequirementException {
		if (updateSiteURI == null) {
			throw new InvalidRequirementException("An update site requirement needs the site's URI.");
		}
	}

	@Override
	void store(Properties properties, String prefix) {
		put(properties, prefix, "uri", updateSiteURI == null ? null : updateSiteURI.toString());
		put(properties, prefix, "alias", alias);
		put(properties, prefix, "metadata", String.valueOf(metadata));
		put(properties, prefix, "artifacts", String.valueOf(artifacts));
	}

	@Override
	void load(Properties properties, String prefix) {
		updateSiteURI = toURI(properties.getProperty(prefix + "uri"));
		alias = properties.getProperty(prefix + "alias");
		metadata = !"false".equals(properties.getProperty(prefix + "metadata"));
		artifacts = !"false".equals(properties.getProperty(prefix + "artifacts"));
	}

	/**
	 * Parses a URI written by store, or gives null.
	 */
	static URI toURI(String value) {
		if (value == null) {
			return null;
		}
		try {
			return new URI(value);
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
