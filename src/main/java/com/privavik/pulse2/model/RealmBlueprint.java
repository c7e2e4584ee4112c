package com.privavik.pulse2.model;

/**
 * A blueprint (profile) of a realm catalog, from which members make their own blueprints.
 */
public class RealmBlueprint extends AbstractRealmBlueprint implements IRealmBlueprint {

	private String title;
	private String description;
	private String audience;
	private RealmIcon icon;
	private EnumSet<UserEnablementType> specifiedRequiredEnablements = new EnumSet<UserEnablementType>(UserEnablementType.class);

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmBlueprint() {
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
	 * Tells whether using it needs the paid FREELANCE enablement.
	 */
	public boolean requiresFreelance() {
		return specifiedRequiredEnablements != null
				&& specifiedRequiredEnablements.contains(UserEnablementType.FREELANCE);
	}

	/**
	 * Two RealmBlueprint objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmBlueprint && getId() == ((RealmBlueprint) obj).getId();
	}

	@Override
	public int hashCode() {
		return getId();
	}
}
