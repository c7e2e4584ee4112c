/*
 * Edits the permissions a group holds on a shared blueprint and refuses any change that would
 * leave the blueprint with no owner. run requires a current group with admin rights and a selected
 * blueprint. It notes whether the group now holds an owner permission and counts the other owners.
 * That count comes from the current user's LazyBlueprintsMonitor when one of its blueprints
 * matches the shared blueprint id, and from the collaboration services otherwise. The dialog's
 * checked permissions are saved only if shouldSetGroupPermissions allows them. setCurrentGroup
 * must be called first, or the action stays disabled.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupBlueprint;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.EditClientGroupBlueprintPermissionsDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class BlueprintPermissionsAction extends BaseSelectionListenerAction {
	/**
	 * The two group permissions that make a group an owner; the checks below use disjoint against
	 * this list to test for "holds any owner permission".
	 */
	protected static final List<RealmCustomizedBlueprintAuthorizedGroupPermissions> GROUP_OWNER_PERMISSIONS = Collections
			.unmodifiableList(Arrays
					.asList(RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER,
							RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER));

	private TitledViewersScrolledComposite titledComposite;
	/**
	 * Stays null until setCurrentGroup is called, and canRunAction returns false while it is null.
	 */
	private ClientGroup currentGroup;

	public BlueprintPermissionsAction(
			TitledViewersScrolledComposite titledComposite) {
		super("Edit");
		this.titledComposite = titledComposite;
		setImageDescriptor(PulseExplorerActivator
				.getImageDescriptor("/icons/actions16/permissions12.png"));
	}

	@Override
	public void run() {
		IStructuredSelection ss = getStructuredSelection();
		if (!canRunAction(ss))
			return;
		ClientGroupBlueprint selBlueprint = (ClientGroupBlueprint) ss
				.getFirstElement();
		// True when the blueprint's current permissions share at least one element with
		// GROUP_OWNER_PERMISSIONS.
		boolean groupHasOwnerPermission = !Collections.disjoint(
				selBlueprint.getPermissions(), GROUP_OWNER_PERMISSIONS);
		int userOwnerCount = 0;
		try {
			// The count starts from 0 and is taken before the dialog opens, so it reflects the
			// state before the edit.
			userOwnerCount = countPermissionOwners(selBlueprint, userOwnerCount);

			EditClientGroupBlueprintPermissionsDialog dlg = new EditClientGroupBlueprintPermissionsDialog(
					titledComposite.getShell(), selBlueprint);
			if (dlg.open() == Window.OK) {
				try {
					// A refused change opens the last-owner error and saves nothing.
					if (!shouldSetGroupPermissions(groupHasOwnerPermission, userOwnerCount,
							dlg.getCheckedPermissions()))
						openLastOwnerErrorDialog();
					else
						ModelServices.getInstance()
								.setGroupBlueprintPermissions(selBlueprint,
										dlg.getCheckedPermissions());
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).log(
							Level.SEVERE,
							"Error editing member permissions for "
									+ selBlueprint.getGroup().getGroupName(), e);
				}
			}
		} catch (Exception e) {
			// Failures while counting owners or opening the dialog land here and are reported as a
			// missing blueprint; failures while saving are caught by the inner block and only
			// logged.
			Logger.getLogger(getClass().getName()).log(Level.SEVERE,
					"Blueprint not found", e);
			openBlueprintNotFoundDialog();
		}

	}

	/**
	 * Determine if a group permissions can be set.
	 * 
	 * If groupHasOwnerPermission is false then the group permission can be set.
	 * If groupHasOwnerPermission is true and newPermissions contains an owner
	 * permission then group permissions can be set. If the userOwnerCount is >
	 * 1 the group permission can be set. Otherwise, group permissions can not
	 * be set as this would leave the project with no owner.
	 */
	private boolean shouldSetGroupPermissions(boolean groupHasOwnerPermission,
			int userOwnerCount,
			Set<RealmCustomizedBlueprintAuthorizedGroupPermissions> newPermissions) {
		// Example: the group holds EVERYONE_OWNER, the user unchecks both owner permissions, and
		// userOwnerCount is 1, so all three tests fail and the method returns false; with a count
		// of 2 it returns true.
		if (!groupHasOwnerPermission)
			return true;
		else if (!Collections.disjoint(newPermissions, GROUP_OWNER_PERMISSIONS))
			return true;
		else if (userOwnerCount > 1)
			return true;
		else
			return false;
	}

	/**
	 * Counts the owners of the selected blueprint by searching through the
	 * LazyBlueprints associated with the current user. If none of them
	 * represents the blueprint, the owner count is requested from the
	 * collaboration services instead.
	 * 
	 * @throws CoreException
	 */
	private int countPermissionOwners(ClientGroupBlueprint selBlueprint,
			int userOwnerCount) throws CoreException {

		// The monitor is looked up for the user id of the current collaboration session.
		LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor
				.getMonitorForUser(CommonCollabUIServices.getInstance()
						.getUserID());
		boolean isSharedBlueprint = false;
		String owners;
		// Every matching LazyBlueprint adds its owners to the running count, so several matches
		// add up.
		for (LazyBlueprint blueprint : monitor.getBlueprints()) {
			String rcbId = "";
			boolean productInstanceIsSameAsRCB = false;
			// Only the first represented id with the prefix "rcb-" is used.
			for (String repId : blueprint.getRepresentedIDs()) {
				// Does the LazyBlueprint represent a realm customized blueprint?
				if (repId.startsWith("rcb-")) {
					productInstanceIsSameAsRCB = true;
					rcbId = repId;
					break;
				}
			}
			if (productInstanceIsSameAsRCB) {
				// Keeps the text after the last hyphen; for example "rcb-42" gives "42", which
				// parses to 42.
				rcbId = rcbId.substring(rcbId.lastIndexOf("-") + 1);
				int realmCustomizedBlueprintId = 0;
				try {
					// If the text does not parse, the id stays 0 and a warning is logged.
					realmCustomizedBlueprintId = Integer.parseInt(rcbId);
				} catch (NumberFormatException nfe) {
					Logger.getLogger(getClass().getName()).log(
							Level.WARNING,
							"Can not extract rcb id from LazyBlueprint "
									+ blueprint.getPrimaryID(), nfe);
				}
				if (realmCustomizedBlueprintId == selBlueprint
						.getSharedBlueprintId()) {
					isSharedBlueprint = true;
					userOwnerCount = getOwnersOfBlueprint(userOwnerCount,
							blueprint);
				}
			}
		}

		// Used only when no monitored blueprint matched; a reply that does not parse as an integer
		// counts as 0 owners.
		if (!isSharedBlueprint) {
			owners = CommonCollabUIServices.getInstance()
					.countRealmCustomizedOwners(
							selBlueprint.getSharedBlueprintId());
			try {
				userOwnerCount = Integer.parseInt(owners);
			} catch (NumberFormatException nfe) {
				userOwnerCount = 0;
			}
		}
		return userOwnerCount;
	}

	/**
	 * This method examines a LazyBlueprint and adds the owners it contains
	 * to the given count.
	 */
	private int getOwnersOfBlueprint(int userOwnerCount,
			LazyBlueprint blueprint) {
		// Each member requirement holding OWNER adds one. Each group requirement holding either
		// owner permission adds one, even if it holds both. For example, one owning member plus
		// one group with EVERYONE_OWNER and GROUPADMIN_OWNER raises the count by 2.
		for (ClientBlueprintRequirement required : blueprint
				.getMergedRequirements()) {
			if (required instanceof ClientBlueprintSharedWithMember) {
				if (((ClientBlueprintSharedWithMember) required).getPermissions()
						.contains(
								ClientBlueprintSharedWithMember.Permission.OWNER)) {
					++userOwnerCount;
				}
			}
			if (required instanceof ClientBlueprintSharedWithGroup) {
				if (((ClientBlueprintSharedWithGroup) required).getPermissions()
						.contains(
								ClientBlueprintSharedWithGroup.Permission.EVERYONE_OWNER)
						|| ((ClientBlueprintSharedWithGroup) required)
								.getPermissions()
								.contains(
										ClientBlueprintSharedWithGroup.Permission.GROUPADMIN_OWNER))
					++userOwnerCount;
			}
		}
		return userOwnerCount;
	}

	private void openLastOwnerErrorDialog() {
		// Title and message come from system-scope properties, and the literal texts are used when
		// they are not set.
		SystemOverrideScope ovrScope = new SystemOverrideScope();
		String title = PropertyServices.getStringProperty(
				"com.privavik.pulse.explorer.last.owner.error.title", ovrScope,
				"Last Owner Removed");
		String message = PropertyServices.getStringProperty(
				"com.privavik.pulse.explorer.last.owner.error.message",
				ovrScope,
				"Unable to change permissions; at least one owner must be assigned on this profile.");
		// Display.getCurrent() needs the UI thread; run is invoked there when the action fires.
		MessageDialog dlg = new MessageDialog(Display.getCurrent()
				.getActiveShell(), title, null, message, MessageDialog.ERROR,
				new String[] { "OK" }, 0);
		dlg.open();
	}

	private void openBlueprintNotFoundDialog() {
		// Reads its texts the same way as the last-owner dialog, with its own property keys and
		// defaults.
		SystemOverrideScope ovrScope = new SystemOverrideScope();
		String title = PropertyServices.getStringProperty(
				"com.privavik.pulse.explorer.blueprint.not.found.error.title",
				ovrScope, "Blueprint not found");
		String message = PropertyServices.getStringProperty(
				"com.privavik.pulse.explorer.blueprint.not.found.error.message",
				ovrScope,
				"Unable to change permissions; Blueprint not found");
		MessageDialog dlg = new MessageDialog(Display.getCurrent()
				.getActiveShell(), title, null, message, MessageDialog.ERROR,
				new String[] { "OK" }, 0);
		dlg.open();
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// The action is enabled from the same test that run repeats before acting.
		return canRunAction(selection);
	}

	/**
	 * Requires a current group, a non-empty selection, and ADMIN among the group's permissions.
	 */
	private boolean canRunAction(IStructuredSelection ss) {
		if (currentGroup == null)
			return false;
		if (ss == null || ss.isEmpty())
			return false;
		return currentGroup.getPermissions().contains(
				RealmGroupMemberPermissions.ADMIN);
	}

	public void setCurrentGroup(ClientGroup currentGroup) {
		this.currentGroup = currentGroup;
	}
}
