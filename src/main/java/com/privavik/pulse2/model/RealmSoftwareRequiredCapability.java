package com.privavik.pulse2.model;

/**
 * A capability a software item requires; optional ones are offered to the user when he adds the
 * software.
 */
public class RealmSoftwareRequiredCapability {

	private int id;
	private RealmSoftware software;
	private String namespace;
	private String name;
	private boolean optional;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmSoftwareRequiredCapability() {
	}

	/**
	 * Returns the capability's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the capability's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the software requiring the capability.
	 */
	public RealmSoftware getSoftware() {
		return software;
	}

	/**
	 * Sets the software requiring the capability.
	 */
	public void setSoftware(RealmSoftware software) {
		this.software = software;
	}

	/**
	 * Returns the capability's namespace.
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Sets the capability's namespace.
	 */
	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * Returns the capability's name: an installable unit id, or a software id in the realm software namespace.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the capability's name: an installable unit id, or a software id in the realm software namespace.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns whether the user may leave the capability out.
	 */
	public boolean isOptional() {
		return optional;
	}

	/**
	 * Sets whether the user may leave the capability out.
	 */
	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	/**
	 * Two RealmSoftwareRequiredCapability objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmSoftwareRequiredCapability && id == ((RealmSoftwareRequiredCapability) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
