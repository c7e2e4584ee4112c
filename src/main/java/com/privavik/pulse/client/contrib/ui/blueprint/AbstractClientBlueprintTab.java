package com.privavik.pulse.client.contrib.ui.blueprint;

/**
 * Describes one tab of a profile's details page: its name and the form part that fills it.
 * Implementations have a public no-argument constructor and are listed, in tab order, in the
 * resource META-INF/services/com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab
 * (see {@link ClientBlueprintTabsService}).
 */
public abstract class AbstractClientBlueprintTab {

	/**
	 * Returns the name shown on the tab.
	 */
	public abstract String getName();

	/**
	 * Returns a new form part for the tab; its contents are created when the tab is first shown.
	 */
	public abstract ClientBlueprintTabFormPart createFormPart();
}
