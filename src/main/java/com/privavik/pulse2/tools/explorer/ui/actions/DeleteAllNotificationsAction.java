/*
 * Adds an action that deletes every notification of the current user after a Yes/No question, then
 * refreshes the notification table and the explorer tree. The table is only used to decide whether
 * the action may run; the notifications actually deleted come from the user's own set, through the
 * shared model context, and are then persisted. Whether the action is enabled tracks the table's
 * row count, both in canRunAction and again after each run.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberNotification;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.maynstall.model.core.ModelContext;

public class DeleteAllNotificationsAction extends
		AnonymousDisabledSelectionListenerAction {

	/**
	 * Table whose row count decides whether the action runs and is enabled; it is refreshed after
	 * a delete but is not the source of what gets deleted.
	 */
	private TableViewer viewer;
	private TreeViewerSectionPart explorerSectionPart;

	public DeleteAllNotificationsAction(TableViewer viewer, TreeViewerSectionPart explorerSectionPart) {
		super("Delete All");
		this.viewer = viewer;
		this.explorerSectionPart = explorerSectionPart;
		// The tooltip comes from the same override that supplies the original tooltip text.
		this.setToolTipText(getOriginalToolTipText());
		this.setImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.delete.all.action"));
		this.setDisabledImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.delete.all.action.disabled"));				
	}

	@Override
	protected String getOriginalText() {
		return "Delete All";
	}

	@Override
	protected String getOriginalToolTipText() {
		return "Delete all notifications";
	}

	@Override
	protected void doRun() {
		// An empty table ends the run before the question is asked.
		if (viewer.getTable().getItemCount() < 1) {
			return;
		}

		// openQuestion returns false for No and when the dialog is closed, so either one cancels.
		if (!MessageDialog
				.openQuestion(PulseExplorerActivator.getDefault()
						.getWorkbench().getActiveWorkbenchWindow().getShell(),
				"Delete All", "Are you sure you want to delete all notifications?")) {
			return;
		}
	
		ModelContext model = ModelServices.getInstance().getModelContext();
		RealmMember user = ModelServices.getInstance().getCurrentUser();
		
		// With no current user the method returns after the user confirmed, so nothing is deleted
		// and the views are not refreshed.
		if (user == null)
			return;	
		
		// The deletes are only written out by persist(); if any delete or the persist throws, the
		// error is logged and shown, and the refresh below still runs.
		try {
			Set<RealmMemberNotification> notifications = user.getAllNotifications();
			for (Iterator<RealmMemberNotification> iterator = notifications.iterator(); iterator.hasNext();) {
				// Each notification is handed to the model context one at a time while the user's
				// set is iterated.
				model.delete(iterator.next());
			}
			model.persist();

			ModelServices.getInstance().refreshNotifications();
		} catch (Exception e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.actions").
			log(Level.SEVERE, "Error deleting all notifications: {0}", new Object[] {e.getLocalizedMessage()});
			MessageDialog.openError(viewer.getTable().getShell(), "Delete All", "The notifications could not be deleted: " + e.getLocalizedMessage());
		}
		
		// This runs after both success and failure, so the table always shows what the model now
		// holds.
		viewer.refresh();		
		// Enablement is recomputed from the refreshed table, so a table that is now empty disables
		// the action.
		this.setEnabled(viewer.getTable().getItemCount() > 0);
		
		// Refresh the explorer tree so the notifications node reflects the change
		explorerSectionPart.getTreeViewer().refresh();
	}

	@Override
	protected boolean canRunAction(IStructuredSelection selection) {
		// The selection is ignored; the action can run whenever the table has at least one row.
		if (viewer.getTable().getItemCount() > 0) {
			return true;
		}
		return false;
	}
	
}
