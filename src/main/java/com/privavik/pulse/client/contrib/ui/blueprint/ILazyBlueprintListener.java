package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

/**
 * Told of changes to one profile. Calls may come from any thread.
 */
public interface ILazyBlueprintListener {

	/**
	 * The profile changed as a whole: it was installed, uninstalled, synced, orphaned or renamed.
	 */
	void lazyBlueprintStructuralChange(LazyBlueprint lazyBlueprint);

	/**
	 * The profile's session state changed: it became busy or idle, or its fidelity rose.
	 */
	void lazyBlueprintStateChange(LazyBlueprint lazyBlueprint);

	/**
	 * The items of one group of selectable changes were updated.
	 */
	void lazyBlueprintSelectItemsUpdatedForGroup(LazyBlueprint lazyBlueprint,
			ClientBlueprintSelectableGroup clientBlueprintSelectableGroup);

	/**
	 * One selectable change was selected or deselected.
	 */
	void lazyBlueprintSelectItemChanged(LazyBlueprint lazyBlueprint,
			ClientBlueprintSelectableItem clientBlueprintSelectableItem);

	/**
	 * A requirement was added to a scope of the profile.
	 */
	void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope clientBlueprintRequirementScope,
			ClientBlueprintRequirement clientBlueprintRequirement);

	/**
	 * A requirement of a scope of the profile was replaced by one with the same key.
	 */
	void lazyBlueprintRequirementChanged(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope clientBlueprintRequirementScope,
			ClientBlueprintRequirement clientBlueprintRequirement);

	/**
	 * A requirement was removed from a scope of the profile.
	 */
	void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope clientBlueprintRequirementScope,
			ClientBlueprintRequirement clientBlueprintRequirement);
}
