package com.privavik.pulse.client.common.collab.ui.section.account.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse2.common.ui.CommonUIActivator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;

/**
 * Reads the current user's information (groups, members, shared profiles) again from the server
 * in the background; the user-refreshed listeners then show it.
 */
public class RefreshAboutMeAction extends Action {

	/**
	 * Creates the action.
	 */
	public RefreshAboutMeAction() {
		super("Refresh"); //$NON-NLS-1$
		setToolTipText("Refresh your group information from the Pulse server"); //$NON-NLS-1$
		setImageDescriptor(CommonUIActivator.getImageDescriptor("/icons/actions16/refresh12.png")); //$NON-NLS-1$
	}

	@Override
	public void run() {
		Job job = new Job("Refreshing your information") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					CommonCollabUIServices.getInstance().refreshCurrentUser();
				} catch (RuntimeException e) {
					Logger.getLogger(RefreshAboutMeAction.class.getName()).log(Level.WARNING,
							"Could not refresh the user's information", e); //$NON-NLS-1$
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
	}
}
