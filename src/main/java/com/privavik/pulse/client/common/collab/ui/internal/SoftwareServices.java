package com.privavik.pulse.client.common.collab.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

/**
 * Questions about the software of a profile.
 */
public class SoftwareServices {

	private SoftwareServices() {
	}

	/**
	 * Tells whether the profile already requires the catalog software, in any scope.
	 */
	public static boolean containsSoftware(ClientCatalogSoftware software, LazyBlueprint blueprint) {
		for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements()) {
			if (requirement instanceof ClientBlueprintRequiredSoftware
					&& ((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID() == software.getID()) {
				return true;
			}
		}
		return false;
	}
}
