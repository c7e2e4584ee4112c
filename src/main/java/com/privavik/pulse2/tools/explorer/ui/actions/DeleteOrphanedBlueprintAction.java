/*
 * Adds an action that deletes exactly one blueprint that is orphaned from the server.
 * updateSelection enables it only for a single selected element that, after the inherited unwrap,
 * is an orphaned LazyBlueprint. run() asks for confirmation in a dialog that also offers to delete
 * the install. It then passes that choice to blueprint.delete in a background Job.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.DeleteInstalledBlueprintConfirmationDialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;

/**
 * Deletes a profile that is orphaned from the server.
 */
public class DeleteOrphanedBlueprintAction extends PulseBaseSelectionListenerAction {
    
    protected TreeViewer viewer;
    
    public DeleteOrphanedBlueprintAction(final TreeViewer viewer) {
        super("Delete Orphan");
        this.viewer = viewer;
        setToolTipText("Delete the orphaned profile");        
        setImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(),
        		"com.privavik.pulse.explorer.image.delete.action"));
        setDisabledImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(),
        		"com.privavik.pulse.explorer.image.delete.action.disabled"));
        
    }
    
    public void run() {
        IStructuredSelection selection = getStructuredSelection();
        if (selection == null || selection.isEmpty()) {
            return;
        }
        // Only the first selected element is used; updateSelection already requires the selection
        // to hold exactly one element.
        Object o = unwrap(selection.getFirstElement());
        if (!(o instanceof LazyBlueprint)) {
            return;
        }
        final LazyBlueprint blueprint = (LazyBlueprint)o;
        final String title = "Delete Orphaned Profile";
        final String message = "Are you sure you want to delete " + blueprint.getBranding().getTitle() + "?";
        // The dialog is owned by the active workbench window's shell, not by the tree's shell.
        final Shell shell = PulseExplorerActivator.getDefault().getWorkbench()
                .getActiveWorkbenchWindow().getShell();
    	final DeleteInstalledBlueprintConfirmationDialog dialog = 
            new DeleteInstalledBlueprintConfirmationDialog(shell, title, message);        
        // 0 is the Yes button; any other return code, including closing the dialog, cancels.
        if (dialog.open() != 0) {
            return;
        }
        // The install checkbox is read after the dialog has closed, so the value is fixed before
        // the Job starts.
        final boolean deleteInstall = dialog.getShouldDeleteInstall();
        
        Job job = new Job("Deleting...") {
            @Override
            protected IStatus run(final IProgressMonitor monitor) {
                // The delete reports progress to the Job's monitor, and the Job returns OK
                // whatever the delete does.
                blueprint.delete(deleteInstall, monitor);
                return Status.OK_STATUS;
            }
        };
        // INTERACTIVE priority schedules the Job ahead of longer background work.
        job.setPriority(Job.INTERACTIVE);
        // A non-system Job is shown to the user in the progress UI.
        job.setSystem(false);
        job.schedule();
    }

    @Override
    protected boolean updateSelection(final IStructuredSelection selection) {
        // A multi-selection disables the action even if every element is an orphaned blueprint.
        if (selection == null || selection.size() != 1) {
            return false;
        }        
        final Object o = unwrap(selection.getFirstElement());
        if (!(o instanceof LazyBlueprint)) {
            return false;
        }
        final LazyBlueprint blueprint = (LazyBlueprint)o;
        // Blueprints that are still linked to the server are handled by the regular delete action,
        // not this one.
        return blueprint.isOrphanedFromServer();
    }

}
