package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A blueprint customized from a catalog blueprint. Its owner may share it with groups and members,
 * who then use it through their own member blueprints.
 */
public class RealmCustomizedBlueprint extends AbstractRealmBlueprint implements IRealmBlueprint {

	private String title;
	private String description;
	private String audience;
	private RealmIcon icon;
	private EnumSet<UserEnablementType> specifiedRequiredEnablements = new EnumSet<UserEnablementType>(UserEnablementType.class);
	private RealmBlueprint baseBlueprint;
	private Set<RealmCustomizedBlueprintAuthorizedGroup> authorizedGroups = new LinkedHashSet<RealmCustomizedBlueprintAuthorizedGroup>();
	private Set<RealmCustomizedBlueprintAuthorizedMember> authorizedMembers = new LinkedHashSet<RealmCustomizedBlueprintAuthorizedMember>();

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmCustomizedBlueprint() {
	}

	/**
	 * Returns the blueprint's title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the blueprint's title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the blueprint's description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the blueprint's description.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the audience the blueprint is meant for.
	 */
	public String getAudience() {
		return audience;
	}

	/**
	 * Sets the audience the blueprint is meant for.
	 */
	public void setAudience(String audience) {
		this.audience = audience;
	}

	/**
	 * Returns the blueprint's icon.
	 */
	public RealmIcon getIcon() {
		return icon;
	}

	/**
	 * Sets the blueprint's icon.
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
	 * Returns the catalog blueprint this blueprint was made from, or null.
	 */
	public RealmBlueprint getBaseBlueprint() {
		return baseBlueprint;
	}

	/**
	 * Sets the catalog blueprint this blueprint was made from, or null.
	 */
	public void setBaseBlueprint(RealmBlueprint baseBlueprint) {
		this.baseBlueprint = baseBlueprint;
	}

	/**
	 * Returns the authorizations of the groups the blueprint is shared with.
	 */
	public Set<RealmCustomizedBlueprintAuthorizedGroup> getAuthorizedGroups() {
		return authorizedGroups;
	}

	/**
	 * Sets the authorizations of the groups the blueprint is shared with.
	 */
	public void setAuthorizedGroups(Set<RealmCustomizedBlueprintAuthorizedGroup> authorizedGroups) {
		this.authorizedGroups = authorizedGroups;
	}

	/**
	 * Returns the authorizations of the members the blueprint is shared with, its owners included.
	 */
	public Set<RealmCustomizedBlueprintAuthorizedMember> getAuthorizedMembers() {
		return authorizedMembers;
	}

	/**
	 * Sets the authorizations of the members the blueprint is shared with, its owners included.
	 */
	public void setAuthorizedMembers(Set<RealmCustomizedBlueprintAuthorizedMember> authorizedMembers) {
		this.authorizedMembers = authorizedMembers;
	}

	/**
	 * Tells whether using it needs the paid FREELANCE enablement.
	 */
	public boolean requiresFreelance() {
		return specifiedRequiredEnablements != null
				&& specifiedRequiredEnablements.contains(UserEnablementType.FREELANCE);
	}

	/**
	 * Two RealmCustomizedBlueprint objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmCustomizedBlueprint && getId() == ((RealmCustomizedBlueprint) obj).getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}
}
