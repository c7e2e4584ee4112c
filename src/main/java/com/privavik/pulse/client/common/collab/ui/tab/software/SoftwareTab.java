package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;

/**
 * The Software tab of a profile's details page: the profile's base, shared and personal software.
 */
public class SoftwareTab extends AbstractClientBlueprintTab {

	/**
	 * Creates the tab.
	 */
	public SoftwareTab() {
	}

	@Override
	public String getName() {
		return "Software"; //$NON-NLS-1$
	}

	@Override
	public ClientBlueprintTabFormPart createFormPart() {
		return new SoftwareTabFormPart();
	}
}
