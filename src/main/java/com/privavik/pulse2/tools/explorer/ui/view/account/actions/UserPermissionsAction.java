/*
 * Implements an action that opens a dialog for editing the selected member's permissions and saves
 * the checked permissions through ModelServices. It is enabled only when a group has been set
 * through setCurrentGroup, the selection is non-empty, and the user is an admin of that group.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account.actions;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.EditClientGroupMemberPermissionsDialog;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class UserPermissionsAction extends BaseSelectionListenerAction {
	
	private TitledViewersScrolledComposite titledComposite;
	/**
	 * Null until setCurrentGroup is called, which keeps the action disabled.
	 */
	private ClientGroup currentGroup;
	
	public UserPermissionsAction(TitledViewersScrolledComposite titledComposite) {
		super("Permissions...");
		this.titledComposite = titledComposite;
		
		setImageDescriptor(
				PulseExplorerActivator.getImageDescriptor("/icons/actions16/permissions12.png"));
	}

	@Override
	public void run() {
		IStructuredSelection sel = getStructuredSelection();
		if (!canRunAction(sel)) return;
		
		// Only the first selected member is edited.
		ClientGroupMember userInGroup = (ClientGroupMember)sel.getFirstElement();
		
		EditClientGroupMemberPermissionsDialog dialog = 
			new EditClientGroupMemberPermissionsDialog(titledComposite.getShell(), userInGroup);
		// Cancelling the dialog leaves the permissions untouched.
		if (dialog.open() == Window.OK) {
			try {
				// Sends the dialog's checked permissions for this member. A failure is only
				// logged, and no error dialog is shown.
				ModelServices.getInstance().setGroupMemberPermissions(userInGroup, dialog.getCheckedPermissions());
			} catch (Exception e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error editing member permissions for " + userInGroup.getDisplayName(), e);
			}
		}
	}
	
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		return canRunAction(selection);
	}

	private boolean canRunAction(IStructuredSelection selection) {
		if (currentGroup == null) return false;
		if (selection == null || selection.isEmpty()) return false;
		// Only ADMIN enables this action. DELETEMEMBERS, which is enough for RemoveUserAction,
		// does not enable it.
		if (!currentGroup.getPermissions().contains(RealmGroupMemberPermissions.ADMIN)) return false;
		return true;
	}

	/**
	 * The enabled state is not recomputed here. It updates on the next selection change.
	 */
	public void setCurrentGroup(ClientGroup currentSelectedGroup) {
		this.currentGroup = currentSelectedGroup;
	}
}
