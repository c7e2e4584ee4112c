package com.privavik.pulse2.model;

/**
 * A capability a blueprint requires: a catalog software item (namespace
 * <code>com.privavik.pulse2.realmSoftwareNamespace</code>) or a p2 installable unit (namespace
 * <code>org.eclipse.equinox.p2.iu</code>), with the update site it comes from.
 */
public class RealmBlueprintRequiredCapability {

	private int id;
	private AbstractRealmBlueprint blueprint;
	private String namespace;
	private String name;
	private RealmSoftware relatedSoftware;
	private RealmBlueprintRequiredCapability master;
	private RealmUpdateSite updateSite;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmBlueprintRequiredCapability() {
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
	 * Returns the blueprint requiring the capability.
	 */
	public AbstractRealmBlueprint getBlueprint() {
		return blueprint;
	}

	/**
	 * Sets the blueprint requiring the capability.
	 */
	public void setBlueprint(AbstractRealmBlueprint blueprint) {
		this.blueprint = blueprint;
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
	 * Returns the capability's name: the installable unit id or the software id.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the capability's name: the installable unit id or the software id.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the catalog software the capability stands for, or null.
	 */
	public RealmSoftware getRelatedSoftware() {
		return relatedSoftware;
	}

	/**
	 * Sets the catalog software the capability stands for, or null.
	 */
	public void setRelatedSoftware(RealmSoftware relatedSoftware) {
		this.relatedSoftware = relatedSoftware;
	}

	/**
	 * Returns the capability this one was added with, or null.
	 */
	public RealmBlueprintRequiredCapability getMaster() {
		return master;
	}

	/**
	 * Sets the capability this one was added with, or null.
	 */
	public void setMaster(RealmBlueprintRequiredCapability master) {
		this.master = master;
	}

	/**
	 * Returns the update site the capability is installed from, or null.
	 */
	public RealmUpdateSite getUpdateSite() {
		return updateSite;
	}

	/**
	 * Sets the update site the capability is installed from, or null.
	 */
	public void setUpdateSite(RealmUpdateSite updateSite) {
		this.updateSite = updateSite;
	}

	/**
	 * Two RealmBlueprintRequiredCapability objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmBlueprintRequiredCapability && id == ((RealmBlueprintRequiredCapability) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
