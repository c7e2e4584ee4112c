package com.privavik.pulse2.model;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Common part of catalog, customized and personal blueprints: the required capabilities and
 * the additional update sites they come from.
 */
public abstract class AbstractRealmBlueprint {

	private int id;
	private Realm realm;
	private RealmCustomizedBlueprintMode mode = RealmCustomizedBlueprintMode.PRIVATE;
	private Date modifiedOn;
	private Set<RealmBlueprintRequiredCapability> requiredCapabilities = new LinkedHashSet<RealmBlueprintRequiredCapability>();
	private RealmUpdateSiteSet additionalUpdateSites;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public AbstractRealmBlueprint() {
	}

	/**
	 * Returns the blueprint's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the blueprint's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the realm of the blueprint.
	 */
	public Realm getRealm() {
		return realm;
	}

	/**
	 * Sets the realm of the blueprint.
	 */
	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	/**
	 * Returns the sharing mode of the blueprint.
	 */
	public RealmCustomizedBlueprintMode getMode() {
		return mode;
	}

	/**
	 * Sets the sharing mode of the blueprint.
	 */
	public void setMode(RealmCustomizedBlueprintMode mode) {
		this.mode = mode;
	}

	/**
	 * Returns when the blueprint was last changed.
	 */
	public Date getModifiedOn() {
		return modifiedOn;
	}

	/**
	 * Sets when the blueprint was last changed.
	 */
	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	/**
	 * Returns the blueprint's required capabilities.
	 */
	public Set<RealmBlueprintRequiredCapability> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	/**
	 * Sets the blueprint's required capabilities.
	 */
	public void setRequiredCapabilities(Set<RealmBlueprintRequiredCapability> requiredCapabilities) {
		this.requiredCapabilities = requiredCapabilities;
	}

	/**
	 * Returns the blueprint's additional update sites, or null when it has none yet.
	 */
	public RealmUpdateSiteSet getAdditionalUpdateSites() {
		return additionalUpdateSites;
	}

	/**
	 * Sets the blueprint's additional update sites, or null when it has none yet.
	 */
	public void setAdditionalUpdateSites(RealmUpdateSiteSet additionalUpdateSites) {
		this.additionalUpdateSites = additionalUpdateSites;
	}

	/**
	 * Returns the URIs of the blueprint's additional update sites followed by those of its realm,
	 * without duplicates, in a new list.
	 */
	public List<URI> getUpdateSiteURIs() {
		Set<URI> uris = new LinkedHashSet<URI>();
		if (additionalUpdateSites != null) {
			for (RealmUpdateSite site : additionalUpdateSites.getUpdateSites()) {
				uris.add(site.getUpdateSite().getURI());
			}
		}
		if (realm != null) {
			uris.addAll(realm.getUpdateSiteURIs());
		}
		return new ArrayList<URI>(uris);
	}
}
