package com.privavik.pulse2.model;

/**
 * A blueprint the explorer lists with its title, description, audience and icon: a catalog
 * blueprint or a customized blueprint.
 */
public interface IRealmBlueprint {

	/**
	 * Returns the blueprint's title.
	 */
	String getTitle();

	/**
	 * Returns the blueprint's description.
	 */
	String getDescription();

	/**
	 * Returns the audience the blueprint is meant for.
	 */
	String getAudience();

	/**
	 * Returns the blueprint's icon.
	 */
	RealmIcon getIcon();

	/**
	 * Returns the realm of the blueprint.
	 */
	Realm getRealm();

	/**
	 * Tells whether using the blueprint needs the paid FREELANCE enablement.
	 */
	boolean requiresFreelance();
}
