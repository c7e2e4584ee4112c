package com.privavik.pulse2.model.properties;

/**
 * The scope a property is looked up in: the system, or one realm.
 */
public abstract class PropertyScope {

	/**
	 * Creates a scope.
	 */
	protected PropertyScope() {
	}
}
