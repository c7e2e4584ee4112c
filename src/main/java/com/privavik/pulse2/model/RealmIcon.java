package com.privavik.pulse2.model;

/**
 * An icon stored by the server for folders, blueprints and software.
 */
public class RealmIcon {

	private int id;
	private RealmIconImage image;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmIcon() {
	}

	/**
	 * Returns the icon's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the icon's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the icon's image data.
	 */
	public RealmIconImage getImage() {
		return image;
	}

	/**
	 * Sets the icon's image data.
	 */
	public void setImage(RealmIconImage image) {
		this.image = image;
	}

	/**
	 * Two RealmIcon objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmIcon && id == ((RealmIcon) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
