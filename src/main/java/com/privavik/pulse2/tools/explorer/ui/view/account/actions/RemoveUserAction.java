/*
 * Implements an action that removes the selected member from a group after a confirmation dialog.
 * Enablement depends on the permissions the user holds in the group set through setCurrentGroup,
 * not on the selected element. The server call runs synchronously inside run.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account.actions;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class RemoveUserAction extends BaseSelectionListenerAction {

	private TitledViewersScrolledComposite titledComposite;
	/**
	 * Stays null until setCurrentGroup is called. While it is null, canRunAction returns false and
	 * the action stays disabled.
	 */
	private ClientGroup currentGroup;
	
	public RemoveUserAction(TitledViewersScrolledComposite titledComposite) {
		super("Remove");
		
		this.titledComposite = titledComposite;
		
		this.setImageDescriptor(
				PulseExplorerActivator.getImageDescriptor("/icons/actions16/Cancel12.png"));
	}
	
	@Override
	public void run() {
		IStructuredSelection sel = getStructuredSelection();
		if (!canRunAction(sel)) {
			return;
		}

		// Only the first selected element is acted on, even when several rows are selected.
		ClientGroupMember member = (ClientGroupMember) sel.getFirstElement();

		String displayName = member.getDisplayName();
		// Takes the group name from the member's own group, not from currentGroup.
		String groupName = member.getGroup().getGroupName();

		// {0} is replaced by the member's display name and {1} by the group name.
		if (MessageDialog.openQuestion(titledComposite.getShell(),
				"Remove User",
				MessageFormat.format(
						"Are you sure you want to remove {0} from {1}?",
						displayName, groupName))) {

			try {
				// Runs on the calling thread with no progress job. A failure is logged and shown
				// in an error dialog.
				ModelServices.getInstance().removeUserFromGroup(member);
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error removing user " + displayName + " from " + groupName, e);
				MessageDialog.openError(titledComposite.getShell(), "Remove User",
						"Unable to remove " + displayName + " from " + groupName + "; please try again later.");
			}
		}
	}

	protected boolean updateSelection(IStructuredSelection selection) {
		return canRunAction(selection);
	}

	/**
	 * Enables the action when a group is set, the selection is non-empty, and the user holds ADMIN
	 * or DELETEMEMBERS in that group. For example, a user with only DELETEMEMBERS can still remove
	 * members.
	 */
	private boolean canRunAction(IStructuredSelection selection) {
		if (currentGroup == null) {
			return false;
		}
		if (selection == null || selection.isEmpty()) {
			return false;
		}
		if (!currentGroup.getPermissions().contains(
				RealmGroupMemberPermissions.ADMIN)
				&& !currentGroup
						.getPermissions()
						.contains(RealmGroupMemberPermissions.DELETEMEMBERS)) {
			return false;
		}
		return true;
	}

	/**
	 * Setting the group does not change the enabled state by itself. The state is recomputed on
	 * the next selection change.
	 */
	public void setCurrentGroup(ClientGroup group) {
		this.currentGroup = group;
	}

}
