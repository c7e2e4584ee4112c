package com.privavik.pulse.client.contrib.ui.blueprint;

import java.util.List;

/**
 * A profile category of My Profiles: a name that profiles are filed under through the group name
 * of their branding. Categories are kept per user by the {@link LazyBlueprintsMonitor}.
 */
public class LazyBlueprintGroup {

	private final LazyBlueprintsMonitor monitor;
	private final String name;

	LazyBlueprintGroup(LazyBlueprintsMonitor monitor, String name) {
		this.monitor = monitor;
		this.name = name;
	}

	/**
	 * Returns the category's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the profiles filed under this category.
	 */
	public List<LazyBlueprint> getBlueprints() {
		return monitor.getBlueprintsInGroup(name);
	}

	/**
	 * Tells whether any profile is filed under this category.
	 */
	public boolean hasBlueprints() {
		return !getBlueprints().isEmpty();
	}

	@Override
	public String toString() {
		return name;
	}
}
