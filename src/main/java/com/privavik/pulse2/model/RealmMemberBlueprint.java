package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A blueprint in a member's My Profiles: a customized blueprint, possibly shared, plus the member's
 * personal blueprint and his own branding.
 */
public class RealmMemberBlueprint {

	private int id;
	private RealmMember member;
	private Realm realm;
	private String title;
	private String description;
	private String programGroupName;
	private String workspaceName;
	private boolean favorite;
	private String catalogID;
	private RealmCustomizedBlueprint blueprint;
	private RealmPersonalBlueprint personalBlueprint;

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmMemberBlueprint() {
	}

	/**
	 * Returns the member blueprint's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the member blueprint's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the member owning this blueprint.
	 */
	public RealmMember getMember() {
		return member;
	}

	/**
	 * Sets the member owning this blueprint.
	 */
	public void setMember(RealmMember member) {
		this.member = member;
	}

	/**
	 * Returns the realm of the blueprint.
	 */
	public Realm getRealm() {
		return realm;
	}

	/**
	 * Sets the realm of the blueprint.
	 */
	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	/**
	 * Returns the member's title for the blueprint.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the member's title for the blueprint.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Returns the member's description of the blueprint.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the member's description of the blueprint.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the program group the installed product is placed in.
	 */
	public String getProgramGroupName() {
		return programGroupName;
	}

	/**
	 * Sets the program group the installed product is placed in.
	 */
	public void setProgramGroupName(String programGroupName) {
		this.programGroupName = programGroupName;
	}

	/**
	 * Returns the name of the product's initial workspace.
	 */
	public String getWorkspaceName() {
		return workspaceName;
	}

	/**
	 * Sets the name of the product's initial workspace.
	 */
	public void setWorkspaceName(String workspaceName) {
		this.workspaceName = workspaceName;
	}

	/**
	 * Returns whether the member marked the blueprint as a favourite.
	 */
	public boolean isFavorite() {
		return favorite;
	}

	/**
	 * Sets whether the member marked the blueprint as a favourite.
	 */
	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/**
	 * Returns the id of the catalog blueprint the blueprint was made from.
	 */
	public String getCatalogID() {
		return catalogID;
	}

	/**
	 * Sets the id of the catalog blueprint the blueprint was made from.
	 */
	public void setCatalogID(String catalogID) {
		this.catalogID = catalogID;
	}

	/**
	 * Returns the customized (shared) blueprint.
	 */
	public RealmCustomizedBlueprint getBlueprint() {
		return blueprint;
	}

	/**
	 * Sets the customized (shared) blueprint.
	 */
	public void setBlueprint(RealmCustomizedBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	/**
	 * Returns the member's personal blueprint.
	 */
	public RealmPersonalBlueprint getPersonalBlueprint() {
		return personalBlueprint;
	}

	/**
	 * Sets the member's personal blueprint.
	 */
	public void setPersonalBlueprint(RealmPersonalBlueprint personalBlueprint) {
		this.personalBlueprint = personalBlueprint;
	}

	/**
	 * Returns the blueprint this member blueprint is made from: its customized blueprint.
	 */
	public AbstractRealmBlueprint getParent() {
		return blueprint;
	}

	/**
	 * Returns the default title: the title of the customized blueprint, or an empty string.
	 */
	public String getDefaultTitle() {
		String result = blueprint == null ? null : blueprint.getTitle();
		return result == null ? "" : result;
	}

	/**
	 * Returns the default description: the description of the customized blueprint, or an empty
	 * string.
	 */
	public String getDefaultDescription() {
		String result = blueprint == null ? null : blueprint.getDescription();
		return result == null ? "" : result;
	}

	/**
	 * Returns the default program group name, which is the default title.
	 */
	public String getDefaultProgramGroupName() {
		return getDefaultTitle();
	}

	/**
	 * Returns the default workspace name, which is the default title.
	 */
	public String getDefaultWorkspaceName() {
		return getDefaultTitle();
	}

	/**
	 * Returns the required capabilities of the catalog blueprint the customized blueprint was made
	 * from, in a new set.
	 */
	public Set<RealmBlueprintRequiredCapability> getBaseRequiredCapabilities() {
		Set<RealmBlueprintRequiredCapability> result = new LinkedHashSet<RealmBlueprintRequiredCapability>();
		if (blueprint != null && blueprint.getBaseBlueprint() != null) {
			result.addAll(blueprint.getBaseBlueprint().getRequiredCapabilities());
		}
		return result;
	}

	/**
	 * Returns the required capabilities of the customized (shared) blueprint, in a new set.
	 */
	public Set<RealmBlueprintRequiredCapability> getSharedRequiredCapabilities() {
		Set<RealmBlueprintRequiredCapability> result = new LinkedHashSet<RealmBlueprintRequiredCapability>();
		if (blueprint != null) {
			result.addAll(blueprint.getRequiredCapabilities());
		}
		return result;
	}

	/**
	 * Returns the required capabilities of the member's personal blueprint, in a new set.
	 */
	public Set<RealmBlueprintRequiredCapability> getYourRequiredCapabilities() {
		Set<RealmBlueprintRequiredCapability> result = new LinkedHashSet<RealmBlueprintRequiredCapability>();
		if (personalBlueprint != null) {
			result.addAll(personalBlueprint.getRequiredCapabilities());
		}
		return result;
	}

	/**
	 * Returns the base, shared and personal required capabilities together, in a new set.
	 */
	public Set<RealmBlueprintRequiredCapability> getAllRequiredCapabilities() {
		Set<RealmBlueprintRequiredCapability> result = getBaseRequiredCapabilities();
		result.addAll(getSharedRequiredCapabilities());
		result.addAll(getYourRequiredCapabilities());
		return result;
	}

	/**
	 * Returns the additional update sites of the member's personal blueprint, in a new set.
	 */
	public Set<RealmUpdateSite> getUserUpdateSites() {
		return sitesOf(personalBlueprint);
	}

	/**
	 * Returns the additional update sites of the customized (shared) blueprint, in a new set.
	 */
	public Set<RealmUpdateSite> getSharedUpdateSites() {
		return sitesOf(blueprint);
	}

	/**
	 * Returns the update sites of the catalog blueprint, the customized blueprint and the personal
	 * blueprint together, in a new set.
	 */
	public Set<RealmUpdateSite> getAllUpdateSites() {
		Set<RealmUpdateSite> result = sitesOf(blueprint == null ? null : blueprint.getBaseBlueprint());
		result.addAll(getSharedUpdateSites());
		result.addAll(getUserUpdateSites());
		return result;
	}

	private static Set<RealmUpdateSite> sitesOf(AbstractRealmBlueprint source) {
		Set<RealmUpdateSite> result = new LinkedHashSet<RealmUpdateSite>();
		if (source != null && source.getAdditionalUpdateSites() != null) {
			result.addAll(source.getAdditionalUpdateSites().getUpdateSites());
		}
		return result;
	}

	/**
	 * Two RealmMemberBlueprint objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmMemberBlueprint && id == ((RealmMemberBlueprint) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
