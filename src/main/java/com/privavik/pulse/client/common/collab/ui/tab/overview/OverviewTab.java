package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;

/**
 * The Overview tab of a profile's details page, its first tab: the profile's branding.
 */
public class OverviewTab extends AbstractClientBlueprintTab {

	/**
	 * Creates the tab.
	 */
	public OverviewTab() {
	}

	@Override
	public String getName() {
		return "Overview"; //$NON-NLS-1$
	}

	@Override
	public ClientBlueprintTabFormPart createFormPart() {
		return new OverviewTabFormPart();
	}
}
