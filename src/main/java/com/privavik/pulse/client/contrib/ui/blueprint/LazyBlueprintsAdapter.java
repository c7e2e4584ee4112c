/*
 * Gives an empty body to every call of both listener interfaces, so a subclass overrides only the
 * calls it needs and ignores the rest. Because the adapter implements both interfaces, an instance
 * added to a LazyBlueprintsMonitor is also returned by its getProfileListeners.
 */
package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableGroup;
import com.privavik.pulse2.client.common.provisioning.changes.ClientBlueprintSelectableItem;

import java.util.List;

/**
 * Listens to profiles and to a user's set of profiles, doing nothing; subclasses override the
 * calls they need.
 */
public abstract class LazyBlueprintsAdapter implements ILazyBlueprintListener, ILazyBlueprintsListener {

	/**
	 * The monitor calls this only when a primary id is new to it; a known id updates the existing
	 * profile instead.
	 */
	public void lazyBlueprintAdded(LazyBlueprint lazyBlueprint) {
	}

	/**
	 * The monitor sends each batch once, and never sends an empty list.
	 */
	public void lazyBlueprintsRemoved(List<LazyBlueprint> list) {
	}

	public void lazyBlueprintGroupAdded(LazyBlueprintGroup lazyBlueprintGroup) {
	}

	/**
	 * Called only when the name was among the user's own categories.
	 */
	public void lazyBlueprintGroupRemoved(LazyBlueprintGroup lazyBlueprintGroup) {
	}

	/**
	 * Also called when the sync fell back to the kept profiles, after any removals have been
	 * reported.
	 */
	public void lazyBlueprintsSyncComplete() {
	}

	public void lazyBlueprintStructuralChange(LazyBlueprint lazyBlueprint) {
	}

	public void lazyBlueprintStateChange(LazyBlueprint lazyBlueprint) {
	}

	public void lazyBlueprintSelectItemsUpdatedForGroup(LazyBlueprint lazyBlueprint,
			ClientBlueprintSelectableGroup clientBlueprintSelectableGroup) {
	}

	public void lazyBlueprintSelectItemChanged(LazyBlueprint lazyBlueprint,
			ClientBlueprintSelectableItem clientBlueprintSelectableItem) {
	}

	public void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope clientBlueprintRequirementScope,
			ClientBlueprintRequirement clientBlueprintRequirement) {
	}

	public void lazyBlueprintRequirementChanged(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope clientBlueprintRequirementScope,
			ClientBlueprintRequirement clientBlueprintRequirement) {
	}

	public void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint,
			ClientBlueprintRequirementScope clientBlueprintRequirementScope,
			ClientBlueprintRequirement clientBlueprintRequirement) {
	}
}
