package com.privavik.pulse2.client.common.provisioning.blueprint;

import java.util.SortedSet;

/**
 * What is known of a client blueprint as a whole: its id and its requirements, such as the
 * blueprint a profile was last installed from.
 */
public interface IClientBlueprintMeta {

	/**
	 * Returns the blueprint's id, such as "rmb-12".
	 */
	String getPrimaryID();

	/**
	 * Returns the requirements of all scopes together, a narrower scope's requirement winning over
	 * a wider one with the same key; with combineSingletons the brandings and enablements of the
	 * scopes are combined into one each (see ClientBlueprint.getMergedRequirements(boolean)).
	 */
	SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean combineSingletons);

	/**
	 * Returns the merged branding; never null.
	 */
	ClientBlueprintBranding getBranding();
}
