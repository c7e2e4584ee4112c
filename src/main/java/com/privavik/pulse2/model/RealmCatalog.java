package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A catalog of blueprints or software. Tree catalogs hold categories; flat catalogs list their
 * blueprints or software directly.
 */
public class RealmCatalog {

	private int id;
	private RealmCatalogType type;
	private Set<RealmCategory> categories = new LinkedHashSet<RealmCategory>();
	private Set<RealmBlueprint> blueprints = new LinkedHashSet<RealmBlueprint>();
	private Set<RealmSoftware> software = new LinkedHashSet<RealmSoftware>();

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmCatalog() {
	}

	/**
	 * Returns the catalog's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the catalog's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the catalog's type.
	 */
	public RealmCatalogType getType() {
		return type;
	}

	/**
	 * Sets the catalog's type.
	 */
	public void setType(RealmCatalogType type) {
		this.type = type;
	}

	/**
	 * Returns the top-level categories.
	 */
	public Set<RealmCategory> getCategories() {
		return categories;
	}

	/**
	 * Sets the top-level categories.
	 */
	public void setCategories(Set<RealmCategory> categories) {
		this.categories = categories;
	}

	/**
	 * Returns the blueprints listed directly in the catalog.
	 */
	public Set<RealmBlueprint> getBlueprints() {
		return blueprints;
	}

	/**
	 * Sets the blueprints listed directly in the catalog.
	 */
	public void setBlueprints(Set<RealmBlueprint> blueprints) {
		this.blueprints = blueprints;
	}

	/**
	 * Returns the software listed directly in the catalog.
	 */
	public Set<RealmSoftware> getSoftware() {
		return software;
	}

	/**
	 * Sets the software listed directly in the catalog.
	 */
	public void setSoftware(Set<RealmSoftware> software) {
		this.software = software;
	}

	/**
	 * Two RealmCatalog objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmCatalog && id == ((RealmCatalog) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
