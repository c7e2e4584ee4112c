package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;

/**
 * Runs a profile shared with the user once, without adding it to My Profiles, in the same way as
 * a catalog profile is run.
 */
public class RunRealmCustomizedBlueprintAction extends RunRealmBlueprintAction {

	/**
	 * Creates the action; it runs the first selected element when it stands for a shared profile.
	 */
	public RunRealmCustomizedBlueprintAction() {
		super(RealmCustomizedBlueprint.class);
	}

	/**
	 * Returns the client blueprint that runs the shared profile.
	 */
	@Override
	protected ClientBlueprint toClientBlueprint(IRealmBlueprint blueprint) {
		return ClientBlueprintServices.fromCustomizedBlueprint((RealmCustomizedBlueprint) blueprint);
	}

	/**
	 * Authorized member and group rows stand for their shared profile.
	 */
	@Override
	protected Object unwrap(Object o) {
		if (o instanceof RealmCustomizedBlueprintAuthorizedMember)
			return ((RealmCustomizedBlueprintAuthorizedMember) o).getBlueprint();
		if (o instanceof RealmCustomizedBlueprintAuthorizedGroup)
			return ((RealmCustomizedBlueprintAuthorizedGroup) o).getBlueprint();
		return super.unwrap(o);
	}
}
