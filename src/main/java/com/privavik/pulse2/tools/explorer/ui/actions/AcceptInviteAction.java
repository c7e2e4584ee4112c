/*
 * Opens the accept-invitation dialog only after three checks, run in order; the first that fails
 * ends the action. An anonymous user must have the explorer shut down, no profile install may be
 * in progress, and the user must not be a placeholder, which the warning ties to being offline.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.tab.collaboration.ExplorerRunningService;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.AcceptInviteDialog;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

public class AcceptInviteAction extends Action
{
	/**
	 * Parent shell for both warnings and the invite dialog, fixed at construction.
	 */
	protected final Shell shell;

	public AcceptInviteAction(Shell shell)
	{
		super("Accept Invite...");
		setToolTipText("Accept an invitation you've received.");
		setImageDescriptor(PulseExplorerActivator.getImageDescriptor("/icons/actions16/acceptinvite12.png"));
		this.shell = shell;
	}

	@Override
	public void run()
	{
		// Only anonymous users get the running-explorer check. A false result ends the action
		// without any further dialog from here.
		if (CommonCollabUIServices.getInstance().getUser().isAnonymous())
		{
			if(!ExplorerRunningService.checkExplorerNotRunning("To accept an invitation, you must first shut down the Pulse Explorer as accepting an invitation requires you to login or register."))
			{
				//Pulse Explorer is still running
				return;
			}
		}
		
		// This test runs before the placeholder test, so when both apply the user sees the install
		// warning.
		if (CommonCollabUIServices.getInstance().getBlueprintsMonitor().isBusy())
		{
			MessageDialog.openWarning(shell, "Unable to Proceed", "You are unable to accept an invitation while installing another profile.");
			return;
		}
		
		if(CommonCollabUIServices.getInstance().getUser().isPlaceholder())
		{
			MessageDialog.openWarning(shell, "Unable to Proceed", "You are unable to accept an invitation while offline as doing so requires registration or login."); 
			return;
		}
		
		new AcceptInviteDialog(shell).open();
	}
}
