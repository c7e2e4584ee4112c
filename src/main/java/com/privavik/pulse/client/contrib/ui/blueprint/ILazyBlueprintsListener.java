package com.privavik.pulse.client.contrib.ui.blueprint;

import java.util.List;

/**
 * Told of changes to a user's set of profiles and categories. Calls may come from any thread.
 */
public interface ILazyBlueprintsListener {

	/**
	 * A profile was added to the user's profiles.
	 */
	void lazyBlueprintAdded(LazyBlueprint lazyBlueprint);

	/**
	 * Profiles were removed from the user's profiles.
	 */
	void lazyBlueprintsRemoved(List<LazyBlueprint> list);

	/**
	 * A profile category was created.
	 */
	void lazyBlueprintGroupAdded(LazyBlueprintGroup lazyBlueprintGroup);

	/**
	 * A profile category was deleted.
	 */
	void lazyBlueprintGroupRemoved(LazyBlueprintGroup lazyBlueprintGroup);

	/**
	 * A sync of the user's profiles with the server has finished.
	 */
	void lazyBlueprintsSyncComplete();
}
