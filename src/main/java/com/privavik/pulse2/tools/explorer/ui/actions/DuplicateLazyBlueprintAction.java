/*
 * Offers a menu action that copies the one selected lazy blueprint under a name the user types.
 * The action is enabled only when exactly one LazyBlueprint is selected and that blueprint is not
 * orphaned from the server. run asks for a name in an input dialog prefilled from the title, then
 * hands the copy to a background job so the UI thread does not wait on it. Failures inside the job
 * are logged and returned as an error status.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class DuplicateLazyBlueprintAction extends PulseBaseSelectionListenerAction {

    public DuplicateLazyBlueprintAction() {
        super("Duplicate...");
        setText("Duplicate...");
        setToolTipText("Make a duplicate of selected profile");
        setImageDescriptor(PulseExplorerActivator.getImageDescriptor(
                new SystemOverrideScope(),
                "com.privavik.pulse.explorer.image.duplicate.action")); //$NON-NLS-1$
        setDisabledImageDescriptor(PulseExplorerActivator
                .getImageDescriptor(
                        new SystemOverrideScope(),
                        "com.privavik.pulse.explorer.image.duplicate.action.disabled")); //$NON-NLS-1$
    }

    /**
     * The guards repeat the checks of updateSelection, so a null, empty or non-blueprint selection
     * ends the call before any dialog opens.
     */
    public void run() {
        IStructuredSelection sel = getStructuredSelection();
        if (sel == null || sel.isEmpty())
            return;
        Object obj = sel.getFirstElement();
        if ( !(obj instanceof LazyBlueprint) ) {
            return;
        }
        final LazyBlueprint blueprint = (LazyBlueprint) obj;
        Shell shell = PulseExplorerActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
        // For a blueprint titled Dev the suggested name is Copy of Dev; the validator from
        // getInputValidator gates the OK button on the typed name.
        InputDialog dlg = new InputDialog(shell, "Duplicate Profile", "Enter a name for the duplicate profile.", "Copy of "+blueprint.getBranding().getTitle(), getInputValidator());
        if(dlg.open() == Window.OK) {
            final String blueprintName = dlg.getValue();
            // blueprint and blueprintName are final so the anonymous job can capture them; the
            // copy runs on the job's thread with the job's progress monitor.
            Job job = new Job("Duplicating " + blueprint.getBranding().getTitle() ) {

                @Override
                protected IStatus run(IProgressMonitor monitor) {
                    try {
                        blueprint.copy(blueprintName, monitor);
                    } catch (Exception e) {
                        Logger.getLogger(DuplicateLazyBlueprintAction.class.getName()).log(Level.SEVERE, "Could not copy " + blueprint.getBranding().getTitle(), e); //$NON-NLS-1$
                        // After the exception is logged at SEVERE, returning an ERROR status hands
                        // the failure to the job framework instead of throwing.
                        return new Status(IStatus.ERROR, PulseExplorerActivator.PLUGIN_ID, "Could not copy " + blueprint.getBranding().getTitle(), e); //$NON-NLS-1$
                    }
                    return Status.OK_STATUS;
                }

            };
            job.setSystem(false);
            job.setUser(false);
            job.schedule();
        }
    }

    private IInputValidator getInputValidator() {
        return new BlueprintNameValidator(""); //$NON-NLS-1$
    }

    /**
     * A null selection, more than one element, a non-LazyBlueprint element or an orphaned
     * blueprint all disable the action.
     */
    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        if (selection != null && selection.size() == 1) {
            Object firstElement = selection.getFirstElement();
            if (firstElement instanceof LazyBlueprint) {
                return !((LazyBlueprint) firstElement).isOrphanedFromServer();
            }
        }
        return false;
    }
}
