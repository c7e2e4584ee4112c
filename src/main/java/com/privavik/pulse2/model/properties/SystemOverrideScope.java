package com.privavik.pulse2.model.properties;

/**
 * The system-wide scope: properties that hold for every realm.
 */
public class SystemOverrideScope extends PropertyScope {

	/**
	 * Creates the system scope.
	 */
	public SystemOverrideScope() {
	}

	/**
	 * All system scopes are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof SystemOverrideScope;
	}

	@Override
	public int hashCode() {
		return SystemOverrideScope.class.hashCode();
	}
}
