/*
 * Implements the launcher operation behind the share-with-group flow, and supplies the next state,
 * which selects a profile to share. If the flow has supplied a launcher user through
 * setLauncherUser, run switches the collaboration services to that user. It then passes the
 * resulting current user on to that selection state. With no launcher user set, run does nothing
 * and reports success.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.ILauncherUserAware;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.state.SelectBlueprintToShareState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

public class ShareBlueprintBackgroundableOperation extends BackgroundableOperation implements ILauncherUserAware {

	/**
	 * Set only through setLauncherUser, and null until then.
	 */
	private LauncherUser user;
	
	public ShareBlueprintBackgroundableOperation(ClientUser user, ClientGroup group, Set<ClientBlueprint> existing, LauncherFlow flow) {
		super(null, "Share Profile With Group", "Select the profile you would like to share with the group.", flow.getPropertyScope(), null, null);
		// The success state is built here with the user, group and existing-share set passed in.
		// run later replaces its user.
		initSuccessState(new SelectBlueprintToShareState(flow, user, group, existing));
	}

	@Override
	public IStatus run(IProgressMonitor monitor) {	
		// With no launcher user set, run skips the switch and returns OK.
		if (user != null) {
			SubMonitor progress = SubMonitor.convert(monitor);
			progress.beginTask("Applying user", 1);
			try {
				String username = SessionServices.getUsername();
				// Switches to the launcher user's ID together with the session username, reporting
				// one unit of progress. The success state then gets whichever user the services
				// report as current afterwards.
				CommonCollabUIServices.getInstance().changeUser(user.getId(), username, progress.newChild(1));
				
				((SelectBlueprintToShareState)getSuccessState()).setUser(CommonCollabUIServices.getInstance().getUser());
			} catch (Exception e) {
				// The error status ends the flow rather than letting it go on with the previous user.
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Could not update to the new user identifier", e);
				return new Status(IStatus.ERROR, "com.privavik.pulse2.tools.explorer.ui", "Could not update to the new user identifier", e);
			} finally {
				// Completes the progress monitor on both the success path and the error path.
				progress.done();
			}
		}
		
		return Status.OK_STATUS;
	}

	/**
	 * Only a call to this method before run leads to the user switch in run.
	 */
	@Override
	public void setLauncherUser(LauncherUser user) {
		this.user = user;
	}
	
}
