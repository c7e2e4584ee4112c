package com.privavik.pulse2.model;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A software item of a realm's software catalog that members add to their blueprints.
 */
public class RealmSoftware {

	private int id;
	private Realm realm;
	private String title;
	private String description;
	private String audience;
	private RealmIcon icon;
	private EnumSet<UserEnablementType> specifiedRequiredEnablements = new EnumSet<UserEnablementType>(UserEnablementType.class);
	private Set<RealmSoftwareRequiredCapability> requiredCapabilities = new LinkedHashSet<RealmSoftwareRequiredCapability>();
	private Set<URI> updateSiteURIs = new LinkedHashSet<URI>();
	private Set<ImpliedSoftware> impliedSoftware = new LinkedHashSet<ImpliedSoftware>();

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmSoftware() {
	}

	/**
	 * Returns the software's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the software's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the realm of the software.
	 */
	public Realm getRealm() {
		return realm;
	}

	/**
	 * Sets the realm of the software.
	 */
	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	/**
	 * Returns the software's title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the software's title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the software's description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the software's description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the audience the software is meant for.
	 */
	public String getAudience() {
		return audience;
	}

	/**
	 * Sets the audience the software is meant for.
	 */
	public void setAudience(String audience) {
		this.audience = audience;
	}

	/**
	 * Returns the software's icon.
	 */
	public RealmIcon getIcon() {
		return icon;
	}

	/**
	 * Sets the software's icon.
	 */
	public void setIcon(RealmIcon icon) {
		this.icon = icon;
	}

	/**
	 * Returns the enablements a user needs to use it.
	 */
	public EnumSet<UserEnablementType> getSpecifiedRequiredEnablements() {
		return specifiedRequiredEnablements;
	}

	/**
	 * Sets the enablements a user needs to use it.
	 */
	public void setSpecifiedRequiredEnablements(EnumSet<UserEnablementType> specifiedRequiredEnablements) {
		this.specifiedRequiredEnablements = specifiedRequiredEnablements;
	}

	/**
	 * Returns the capabilities the software requires.
	 */
	public Set<RealmSoftwareRequiredCapability> getRequiredCapabilities() {
		return requiredCapabilities;
	}

	/**
	 * Sets the capabilities the software requires.
	 */
	public void setRequiredCapabilities(Set<RealmSoftwareRequiredCapability> requiredCapabilities) {
		this.requiredCapabilities = requiredCapabilities;
	}

	/**
	 * Returns the URIs of the update sites the software is installed from.
	 */
	public Set<URI> getUpdateSiteURIs() {
		return updateSiteURIs;
	}

	/**
	 * Sets the URIs of the update sites the software is installed from.
	 */
	public void setUpdateSiteURIs(Set<URI> updateSiteURIs) {
		this.updateSiteURIs = updateSiteURIs;
	}

	/**
	 * Returns the software offered along with this software.
	 */
	public Set<ImpliedSoftware> getImpliedSoftware() {
		return impliedSoftware;
	}

	/**
	 * Sets the software offered along with this software.
	 */
	public void setImpliedSoftware(Set<ImpliedSoftware> impliedSoftware) {
		this.impliedSoftware = impliedSoftware;
	}

	/**
	 * Tells whether using it needs the paid FREELANCE enablement.
	 */
	public boolean requiresFreelance() {
		return specifiedRequiredEnablements != null
				&& specifiedRequiredEnablements.contains(UserEnablementType.FREELANCE);
	}

	/**
	 * Tells whether any of the software's required capabilities is optional.
	 */
	public boolean containsOptionalCapabilities() {
		for (RealmSoftwareRequiredCapability capability : requiredCapabilities) {
			if (capability.isOptional()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether other software is offered along with this software.
	 */
	public boolean hasImpliedSoftware() {
		return !impliedSoftware.isEmpty();
	}

	/**
	 * Two RealmSoftware objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmSoftware && id == ((RealmSoftware) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
