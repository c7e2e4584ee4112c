/*
 * Removes a blueprint from the current group after the user confirms. Enablement follows the
 * selection through updateSelection. The group must be set and hold ADMIN or SHAREBLUEPRINTS. run
 * checks the same test again, asks a yes/no question naming the blueprint and the group, and on
 * yes unshares the blueprint through the model services.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account.actions;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroupBlueprint;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.BaseSelectionListenerAction;

public class RemoveBlueprintAction extends BaseSelectionListenerAction {
	
	private TitledViewersScrolledComposite titledComposite;	
	private ClientGroup currentGroup;

	public RemoveBlueprintAction(TitledViewersScrolledComposite titledComposite) {
		super("Remove");
		this.titledComposite = titledComposite;
		setImageDescriptor(PulseExplorerActivator.getImageDescriptor("/icons/actions16/Cancel12.png"));
	}

	@Override
	public void run() {
		IStructuredSelection ss = getStructuredSelection();
		if (!canRunAction(ss))
			return;
		// Only the first selected element is removed, even when several are selected.
		ClientGroupBlueprint selBlueprint = (ClientGroupBlueprint) ss.getFirstElement();
		// Answering no or closing the question leaves the group unchanged.
		boolean ok = MessageDialog.openQuestion(titledComposite.getShell(),
									"Remove Profile",
									MessageFormat.format("Are you sure you want to remove {0} from {1}?",
											selBlueprint.getTitle(), currentGroup.getGroupName()));
		if (ok) {
			try {
				ModelServices.getInstance().unshareGroupBlueprint(currentGroup, selBlueprint);
			} catch (Exception e) {
				// Unshare failures are only logged; no dialog is shown.
				Logger.getLogger(getClass().getName()).log(
						Level.SEVERE,
						"Error removing blueprint " + selBlueprint.getTitle(), e);
			}
		}
	}

	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// Enablement is worked out again only when the selection changes, not when setCurrentGroup
		// is called.
		return canRunAction(selection);
	}
	
	private boolean canRunAction(IStructuredSelection ss) {
		if (currentGroup == null)
			return false;
		if (ss == null || ss.isEmpty())
			return false;		
		// Either of the two permissions is enough; a group with neither cannot remove blueprints.
		if (!currentGroup.getPermissions().contains(RealmGroupMemberPermissions.ADMIN) &&
			!currentGroup.getPermissions().contains(RealmGroupMemberPermissions.SHAREBLUEPRINTS))
			return false;
		return true;
	}
	
	public void setCurrentGroup(ClientGroup currentGroup) {
		this.currentGroup = currentGroup;
	}	
}
