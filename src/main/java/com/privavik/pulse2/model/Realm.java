package com.privavik.pulse2.model;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A realm: one community of users with its own navigation tree, catalogs, groups and update sites.
 */
public class Realm {

	private int id;
	private String name;
	private NavigationFolder navigationRoot;
	private boolean publiclyVisible;
	private Set<RealmUpdateSite> updateSites = new LinkedHashSet<RealmUpdateSite>();

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public Realm() {
	}

	/**
	 * Returns the realm's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the realm's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the realm's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the realm's name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the root folder of the realm's navigation tree; null when the realm is not offered.
	 */
	public NavigationFolder getNavigationRoot() {
		return navigationRoot;
	}

	/**
	 * Sets the root folder of the realm's navigation tree; null when the realm is not offered.
	 */
	public void setNavigationRoot(NavigationFolder navigationRoot) {
		this.navigationRoot = navigationRoot;
	}

	/**
	 * Returns whether every user may switch to this realm.
	 */
	public boolean isPubliclyVisible() {
		return publiclyVisible;
	}

	/**
	 * Sets whether every user may switch to this realm.
	 */
	public void setPubliclyVisible(boolean publiclyVisible) {
		this.publiclyVisible = publiclyVisible;
	}

	/**
	 * Returns the realm's own update sites.
	 */
	public Set<RealmUpdateSite> getUpdateSites() {
		return updateSites;
	}

	/**
	 * Sets the realm's own update sites.
	 */
	public void setUpdateSites(Set<RealmUpdateSite> updateSites) {
		this.updateSites = updateSites;
	}

	/**
	 * Returns the URIs of the realm's update sites in a new set that the caller may change.
	 */
	public Set<URI> getUpdateSiteURIs() {
		Set<URI> uris = new LinkedHashSet<URI>();
		for (RealmUpdateSite site : updateSites) {
			uris.add(site.getUpdateSite().getURI());
		}
		return uris;
	}

	/**
	 * Two Realm objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof Realm && id == ((Realm) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
