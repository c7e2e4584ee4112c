package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Limits a navigation folder to the members having a blueprint made from one of the listed
 * catalog blueprints.
 */
public class Visibility {

	private int id;
	private Set<String> blueprintIds = new LinkedHashSet<String>();

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public Visibility() {
	}

	/**
	 * Returns the visibility's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the visibility's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the catalog ids of the blueprints that make the folder visible.
	 */
	public Set<String> getBlueprintIds() {
		return blueprintIds;
	}

	/**
	 * Sets the catalog ids of the blueprints that make the folder visible.
	 */
	public void setBlueprintIds(Set<String> blueprintIds) {
		this.blueprintIds = blueprintIds;
	}

	/**
	 * Two Visibility objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof Visibility && id == ((Visibility) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
