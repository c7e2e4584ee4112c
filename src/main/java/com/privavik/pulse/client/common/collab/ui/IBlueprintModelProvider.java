package com.privavik.pulse.client.common.collab.ui;

import com.privavik.pulse2.model.RealmMemberBlueprint;

/**
 * Implemented by the views that show the software of one profile, so the actions and drop
 * targets built for such a view know where their profile comes from.
 */
public interface IBlueprintModelProvider {

	/**
	 * Returns the member blueprint (the user's own profile on the server) the view shows, or null.
	 */
	RealmMemberBlueprint getRealmMemberBlueprint();
}
