package com.privavik.pulse2.model;

/**
 * Software offered along with another software item; its id is the catalog id of that software.
 */
public class ImpliedSoftware {

	private int id;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public ImpliedSoftware() {
	}

	/**
	 * Returns the catalog id of the implied software.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the catalog id of the implied software.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Two ImpliedSoftware objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof ImpliedSoftware && id == ((ImpliedSoftware) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
