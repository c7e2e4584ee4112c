/*
 * Creates a new group from a name the user types, doing the server call off the UI thread. run
 * opens a validated input dialog. On OK it schedules a user-visible job that creates the group and
 * then selects it in the owning composite. The selection goes back through the display, because
 * the job runs on a worker thread.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account.actions;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class AddGroupAction extends Action {
	
	/**
	 * Supplies the shell for the dialog and receives the selection of the new group.
	 */
	protected TitledViewersScrolledComposite titledComposite;

	public AddGroupAction(TitledViewersScrolledComposite titledComposite) {
		super("Add...", PulseExplorerActivator.getImageDescriptor("/icons/actions16/Add12.png"));
		this.titledComposite = titledComposite;
	}

	@Override
	public void run() {
		Shell shell = titledComposite.getShell();
		InputDialog dlg = new InputDialog(shell, "New Group",
											"Enter a name for the group.", "",
											getCreateGroupInputValidator());
		// Cancelling or closing the dialog creates nothing.
		if (dlg.open() == Window.OK) {
			// Captured as final so the anonymous job can use it after the dialog has closed.
			final String groupName = dlg.getValue();
			Job job = new Job("addgroup") {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					monitor.beginTask("Adding group...", 1);
					try {
						final ClientGroup newGroup = ModelServices.getInstance().createGroup(groupName);
						// SWT widgets may only be touched on the UI thread, so selecting the new
						// group is queued with asyncExec rather than done from the job's thread.
						shell.getDisplay().asyncExec(new Runnable() {
							public void run() {
								titledComposite.setSelection(new StructuredSelection(newGroup));
							}							
						});
					} catch (Exception e) {
						// A failure returns an error status, which the job framework shows the user.
						Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Error adding group " + groupName, e);
						return new Status(IStatus.ERROR, PulseExplorerActivator.PLUGIN_ID, "Error adding group " + groupName, e);
					}
					monitor.done();
					return Status.OK_STATUS;
				}};
			// Marks the job as started by the user, so the platform shows its progress to them.
			job.setUser(true);
			job.schedule();
		}
	}
	
	/**
	 * Rejects only null or empty text; a name made only of spaces passes.
	 */
	private IInputValidator getCreateGroupInputValidator() {
		return new IInputValidator() {			
			public String isValid(String newText) {
				if (newText == null || newText.length() < 1)
					return "You must enter a name.";
				return null;
			}
		};
	}

}
