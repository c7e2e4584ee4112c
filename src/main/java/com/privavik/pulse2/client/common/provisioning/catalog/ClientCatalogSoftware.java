package com.privavik.pulse2.client.common.provisioning.catalog;

import com.privavik.pulse2.model.UserEnablementType;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;

/**
 * A piece of software of a realm's software catalog as this client keeps it: a copy of the
 * server's RealmSoftware with the p2 capabilities it installs and the update sites it comes from.
 */
@SuppressWarnings("restriction")
public class ClientCatalogSoftware {

	private final int id;

	private String title;

	private String description;

	private String audience;

	private final List<URI> updateSiteURIs = new ArrayList<URI>();

	private final List<IRequiredCapability> requiredCapabilities = new ArrayList<IRequiredCapability>();

	private final List<IRequiredCapability> optionalCapabilities = new ArrayList<IRequiredCapability>();

	private final Set<UserEnablementType> requiredEnablements = new LinkedHashSet<UserEnablementType>();

	/**
	 * Creates the software with the given catalog id (the RealmSoftware id).
	 */
	public ClientCatalogSoftware(int id) {
		this.id = id;
	}

	/**
	 * Returns the catalog id of the software (its RealmSoftware id).
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the software's title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the software's title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the software's description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the software's description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns whom the software is meant for.
	 */
	public String getAudience() {
		return audience;
	}

	/**
	 * Sets whom the software is meant for.
	 */
	public void setAudience(String audience) {
		this.audience = audience;
	}

	/**
	 * Returns the update sites the software is installed from; the list may be changed.
	 */
	public List<URI> getUpdateSiteURIs() {
		return updateSiteURIs;
	}

	/**
	 * Returns the p2 capabilities (such as installable units) always installed with the software,
	 * those of the catalog software it requires included; the list may be changed.
	 */
	public List<IRequiredCapability> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	/**
	 * Returns the capabilities the user may choose to install with the software (marked optional;
	 * one in the realm software namespace names other catalog software by its id); the list may
	 * be changed.
	 */
	public List<IRequiredCapability> getOptionalCapabilities() {
		return optionalCapabilities;
	}

	/**
	 * Returns the enablements (such as FREELANCE) a user needs to run the software; the set may
	 * be changed.
	 */
	public Set<UserEnablementType> getRequiredEnablements() {
		return requiredEnablements;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ClientCatalogSoftware && id == ((ClientCatalogSoftware) obj).id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return title == null ? String.valueOf(id) : title;
	}
}
