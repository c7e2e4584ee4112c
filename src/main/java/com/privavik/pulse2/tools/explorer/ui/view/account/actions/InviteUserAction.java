/*
 * Adds a chosen user to the current group. run does nothing until setCurrentGroup has supplied a
 * group. It opens a user picker scoped to the group's realm and given the group's current members.
 * After OK it asks the model services to invite the picked user.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account.actions;

import com.privavik.pulse.client.common.collab.ui.dialogs.SearchResultUser;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.SelectUserDialog;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;

public class InviteUserAction extends Action {
	
	private TitledViewersScrolledComposite titledComposite;
	private ClientGroup currentGroup;

	public InviteUserAction(TitledViewersScrolledComposite titledComposite) {
		super("Add...", PulseExplorerActivator.getImageDescriptor("/icons/actions16/Add12.png"));
		this.titledComposite = titledComposite;
	}

	@Override
	public void run() {
		if (currentGroup == null)
			return;
		// The picker receives the group's realm id and its member list.
		SelectUserDialog dlg = new SelectUserDialog(titledComposite.getShell(),
				"Add User to Group", currentGroup.getRealm().getRealmID(),
				currentGroup.getMembers());
		if (dlg.open() == Window.OK) {
			final SearchResultUser user = dlg.getSelectedUser();
			try {
				ModelServices.getInstance().inviteUserToGroup(user, currentGroup);
			} catch (Exception e) {
				// Failures are only logged; the user sees no message.
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error adding user " + user.getEmail(), e);
			}
		}
	}
	
	public void setCurrentGroup(ClientGroup currentGroup) {
		this.currentGroup = currentGroup;
	}

}
