package com.privavik.pulse2.common.ui.providers;

import com.privavik.pulse2.model.RealmUpdateSite;

/**
 * A group of an update site's units that no category of the site lists.
 */
public class CustomUpdateSiteCategory {

	private final String name;

	private final RealmUpdateSite parent;

	/**
	 * Creates the group with its name under the update site.
	 */
	public CustomUpdateSiteCategory(String name, RealmUpdateSite parent) {
		this.name = name;
		this.parent = parent;
	}

	/**
	 * Returns the name shown for the group.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the update site the group belongs to.
	 */
	public RealmUpdateSite getParent() {
		return parent;
	}

	/**
	 * Two groups are equal when they have the same name under the same site.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CustomUpdateSiteCategory)) {
			return false;
		}
		CustomUpdateSiteCategory other = (CustomUpdateSiteCategory) obj;
		return name.equals(other.name) && (parent == null ? other.parent == null : parent.equals(other.parent));
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + (parent == null ? 0 : parent.hashCode());
	}
}
