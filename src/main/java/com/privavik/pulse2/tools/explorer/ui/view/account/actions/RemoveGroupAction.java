/*
 * Implements a context-menu action that either deletes a group or removes the current user from
 * it, depending on the user's role in the selected group. The enablement check in canRunAction and
 * the branch in run use the same rule, so run only ever reaches a delete or a leave. After the
 * user confirms, the server change runs in a background Job. The Job syncs the blueprints shared
 * with that group once before the change and once after it, through refreshBlueprints.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class RemoveGroupAction extends BaseSelectionListenerAction {
	
	/**
	 * Provides the shell for the confirmation dialog. It is set once in the constructor and never
	 * changed.
	 */
	private TitledViewersScrolledComposite titledComposite;

	public RemoveGroupAction(TitledViewersScrolledComposite titledComposite) {
		super("Remove");
		
		this.titledComposite = titledComposite;
		this
				.setImageDescriptor(PulseExplorerActivator
						.getImageDescriptor("/icons/actions16/Cancel12.png"));
	}
	
	public void run() {
		IStructuredSelection sel = getStructuredSelection();
		
		// Checks the selection again, because run can be invoked on a selection that
		// updateSelection never approved.
		if (!canRunAction(sel)) {
			return;
		}
		
		final ClientGroup clientGroup = (ClientGroup) sel.getFirstElement();
		boolean groupAdmin = (clientGroup != null && clientGroup
			.getPermissions().contains(RealmGroupMemberPermissions.ADMIN));
		// Delete only when the user is an admin and the group's only member. For example, an admin
		// with 1 member deletes, a non-admin leaves, and an admin with 3 members never reaches
		// this point because canRunAction disables the action.
		final boolean deleteOperation = groupAdmin && clientGroup.getMembers().size() == 1;
		String dialogTitle = "";
		String dialogMessage = "";
		
		if (deleteOperation) {
			dialogTitle = "Remove Group";
			dialogMessage = "Are you sure you want to remove " + clientGroup.getGroupName() + "?";
		} else if (!groupAdmin) {
			dialogTitle = "Remove From Group";
			dialogMessage = "Are you sure you want to remove yourself from " + clientGroup.getGroupName() + "?";
		}
		
		// MessageDialog.openQuestion blocks until the user answers. Nothing is scheduled unless
		// they press Yes.
		if (MessageDialog.openQuestion(titledComposite.getShell(), dialogTitle, dialogMessage)) {
			
			// The server calls run off the UI thread. The Job reads the final locals clientGroup
			// and deleteOperation, and groupAdmin, which is effectively final.
			Job job = new Job("deleting") {
				
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					// Declares three units of work: a blueprint refresh, the server change, and a
					// second refresh.
					monitor.beginTask("Deleting group...", 3);		
					
					try {
						// Syncs the group's shared blueprints before the membership changes, and
						// again after it at the second call.
						refreshBlueprints(clientGroup);
						monitor.worked(1);
						
						if (deleteOperation) {
							ModelServices.getInstance().deleteGroup(clientGroup);
						} else if (!groupAdmin) {
							ModelServices.getInstance().deleteGroupMembership(clientGroup);
						}
						monitor.worked(1);
						
						refreshBlueprints(clientGroup);
						monitor.worked(1);
					} catch (Exception e) {
						Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error deleting group " + clientGroup.getGroupName(), e);
						// Returns an error status and skips monitor.done. The error is reported
						// through the job framework, and no dialog is opened here.
						return new Status(IStatus.ERROR, PulseExplorerActivator.PLUGIN_ID, "Error deleting group " + clientGroup.getGroupName(), e);
					}
					
					monitor.done();
					return Status.OK_STATUS;
				}
				
			};
			// Marks the job as user-initiated, so the platform shows its progress to the user.
			job.setUser(true);
			job.schedule();
		}
	}

	/**
	 * Walks every blueprint known to the blueprints monitor and looks in its merged requirements
	 * for a group share whose group ID matches. A matching blueprint is synced at once unless it
	 * is orphaned from the server. A CoreException from syncNow stops the walk and propagates to
	 * the caller.
	 */
	protected void refreshBlueprints(ClientGroup group) throws CoreException {
		LazyBlueprintsMonitor monitor = CommonCollabUIServices.getInstance().getBlueprintsMonitor();
		for (LazyBlueprint blueprint : monitor.getBlueprints()) {
			SortedSet<ClientBlueprintRequirement> requirements = blueprint.getMergedRequirements(false);
			for (ClientBlueprintRequirement reqt : requirements) {
				if (!(reqt instanceof ClientBlueprintSharedWithGroup)) {
					continue;
				}

				ClientBlueprintSharedWithGroup shared = (ClientBlueprintSharedWithGroup) reqt;
				if (shared.getGroupID() == group.getGroupID()) {
					if (blueprint.isOrphanedFromServer()) {
						// inactive, skip
					} else {
						blueprint.syncNow(false);
					}
					// Stops at the first matching requirement, so each blueprint is synced at most
					// once per call.
					break;
				}
			}
		}
	}
	
	/**
	 * BaseSelectionListenerAction calls this on each selection change and enables the action from
	 * the result.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		return canRunAction(selection);
	}

	/**
	 * Returns true only for a non-empty selection whose first element is a ClientGroup where the
	 * user is not an admin, or is an admin and the only member. An admin of a 2-member group gets
	 * false, so the action is disabled.
	 */
	private boolean canRunAction(IStructuredSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		
		Object element = selection.getFirstElement();
		if (!(element instanceof ClientGroup)) {
			return false;
		}
		ClientGroup clientGroup = (ClientGroup) element;
		boolean groupAdmin = clientGroup != null
				&& clientGroup.getPermissions().contains(
						RealmGroupMemberPermissions.ADMIN);
		
		if (clientGroup != null
				&& ((groupAdmin && clientGroup.getMembers().size() == 1) || !groupAdmin)) {
			return true;
		} else {
			return false;
		}
	}
}
