package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Runs a profile shared with the user once, without adding it to My Profiles, in the same way as
 * a catalog profile is run.
 */
public class RunRealmCustomizedBlueprintAction extends RunRealmBlueprintAction {

	/**
	 * Runs the first selected element when it stands for a shared profile.
	 */
	@Override
	public void run() {
		IStructuredSelection selection = getStructuredSelection();
		if (selection == null || selection.isEmpty())
			return;
		Object selected = unwrap(selection.getFirstElement());
		if (!(selected instanceof RealmCustomizedBlueprint))
			return;
		RealmCustomizedBlueprint blueprint = (RealmCustomizedBlueprint) selected;
		runWithoutAdding(ClientBlueprintServices.fromCustomizedBlueprint(blueprint),
				blueprint.requiresFreelance());
	}

	/**
	 * Enabled when the first selected element stands for a shared profile.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		if (selection == null || selection.isEmpty())
			return false;
		return unwrap(selection.getFirstElement()) instanceof RealmCustomizedBlueprint;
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
