package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A category of a tree catalog, holding blueprints, software and child categories.
 */
public class RealmCategory {

	private int id;
	private String title;
	private RealmCatalog catalog;
	private Set<RealmBlueprint> blueprints = new LinkedHashSet<RealmBlueprint>();
	private Set<RealmCategory> childCategories = new LinkedHashSet<RealmCategory>();
	private Set<RealmSoftware> software = new LinkedHashSet<RealmSoftware>();

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmCategory() {
	}

	/**
	 * Returns the category's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the category's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the category's title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the category's title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the catalog the category belongs to.
	 */
	public RealmCatalog getCatalog() {
		return catalog;
	}

	/**
	 * Sets the catalog the category belongs to.
	 */
	public void setCatalog(RealmCatalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * Returns the blueprints in the category.
	 */
	public Set<RealmBlueprint> getBlueprints() {
		return blueprints;
	}

	/**
	 * Sets the blueprints in the category.
	 */
	public void setBlueprints(Set<RealmBlueprint> blueprints) {
		this.blueprints = blueprints;
	}

	/**
	 * Returns the child categories.
	 */
	public Set<RealmCategory> getChildCategories() {
		return childCategories;
	}

	/**
	 * Sets the child categories.
	 */
	public void setChildCategories(Set<RealmCategory> childCategories) {
		this.childCategories = childCategories;
	}

	/**
	 * Returns the software in the category.
	 */
	public Set<RealmSoftware> getSoftware() {
		return software;
	}

	/**
	 * Sets the software in the category.
	 */
	public void setSoftware(Set<RealmSoftware> software) {
		this.software = software;
	}

	/**
	 * Two RealmCategory objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmCategory && id == ((RealmCategory) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
