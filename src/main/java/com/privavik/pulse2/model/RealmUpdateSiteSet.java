package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of update sites: a blueprint's additional sites or a member's favourites.
 */
public class RealmUpdateSiteSet {

	private int id;
	private Set<RealmUpdateSite> updateSites = new LinkedHashSet<RealmUpdateSite>();
	private AbstractRealmBlueprint parentAsBlueprint;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmUpdateSiteSet() {
	}

	/**
	 * Returns the set's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the set's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the sites in the set.
	 */
	public Set<RealmUpdateSite> getUpdateSites() {
		return updateSites;
	}

	/**
	 * Sets the sites in the set.
	 */
	public void setUpdateSites(Set<RealmUpdateSite> updateSites) {
		this.updateSites = updateSites;
	}

	/**
	 * Returns the blueprint owning the set, or null when it is not a blueprint's.
	 */
	public AbstractRealmBlueprint getParentAsBlueprint() {
		return parentAsBlueprint;
	}

	/**
	 * Sets the blueprint owning the set, or null when it is not a blueprint's.
	 */
	public void setParentAsBlueprint(AbstractRealmBlueprint parentAsBlueprint) {
		this.parentAsBlueprint = parentAsBlueprint;
	}

	/**
	 * Two RealmUpdateSiteSet objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmUpdateSiteSet && id == ((RealmUpdateSiteSet) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
