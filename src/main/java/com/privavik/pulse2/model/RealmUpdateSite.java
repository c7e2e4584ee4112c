package com.privavik.pulse2.model;

/**
 * An update site as used in a realm: named, held in a site set (a blueprint's sites or a member's
 * favourites) or among the realm's own sites.
 */
public class RealmUpdateSite {

	private int id;
	private String name;
	private RealmUpdateSiteSet siteSet;
	private UpdateSite updateSite;
	private boolean publiclyShown;
	private boolean withRequirement;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmUpdateSite() {
	}

	/**
	 * Returns the site's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the site's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the site's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the site's name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the set holding the site, or null.
	 */
	public RealmUpdateSiteSet getSiteSet() {
		return siteSet;
	}

	/**
	 * Sets the set holding the site, or null.
	 */
	public void setSiteSet(RealmUpdateSiteSet siteSet) {
		this.siteSet = siteSet;
	}

	/**
	 * Returns the update site behind it.
	 */
	public UpdateSite getUpdateSite() {
		return updateSite;
	}

	/**
	 * Sets the update site behind it.
	 */
	public void setUpdateSite(UpdateSite updateSite) {
		this.updateSite = updateSite;
	}

	/**
	 * Returns whether the site is listed publicly.
	 */
	public boolean isPubliclyShown() {
		return publiclyShown;
	}

	/**
	 * Sets whether the site is listed publicly.
	 */
	public void setPubliclyShown(boolean publiclyShown) {
		this.publiclyShown = publiclyShown;
	}

	/**
	 * Returns whether the site was added for a required capability.
	 */
	public boolean isWithRequirement() {
		return withRequirement;
	}

	/**
	 * Sets whether the site was added for a required capability.
	 */
	public void setWithRequirement(boolean withRequirement) {
		this.withRequirement = withRequirement;
	}

	/**
	 * Marks the site as added for a required capability.
	 */
	public void markWithRequirement() {
		withRequirement = true;
	}

	/**
	 * Two RealmUpdateSite objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmUpdateSite && id == ((RealmUpdateSite) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
