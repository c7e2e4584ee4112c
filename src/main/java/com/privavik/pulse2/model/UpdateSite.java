package com.privavik.pulse2.model;

import java.net.URI;

/**
 * A p2 update site, known by its URI.
 */
public class UpdateSite {

	private int id;
	private URI uri;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public UpdateSite() {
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
	 * Returns the site's URI.
	 */
	public URI getURI() {
		return uri;
	}

	/**
	 * Sets the site's URI.
	 */
	public void setURI(URI uri) {
		this.uri = uri;
	}

	/**
	 * Two UpdateSite objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof UpdateSite && id == ((UpdateSite) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
