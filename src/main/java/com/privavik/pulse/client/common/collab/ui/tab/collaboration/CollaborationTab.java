package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import com.privavik.pulse.client.contrib.ui.blueprint.AbstractClientBlueprintTab;
import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;

/**
 * The Collaboration tab of a profile's details page: whom the profile is shared with.
 */
public class CollaborationTab extends AbstractClientBlueprintTab {

	/**
	 * Creates the tab.
	 */
	public CollaborationTab() {
	}

	@Override
	public String getName() {
		return "Collaboration"; //$NON-NLS-1$
	}

	@Override
	public ClientBlueprintTabFormPart createFormPart() {
		return new CollaborationTabFormPart();
	}
}
