/*
 * Opens the update site bookmark management dialog on the active workbench window's shell; the
 * action does not look at the selection.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.UpdateSiteManagementDialog;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;

public class ManageCustomUpdateSitesAction extends PulseBaseSelectionListenerAction {

    public ManageCustomUpdateSitesAction() {
        super("Manage Update Site Bookmarks..."); //$NON-NLS-1$
        setText("Manage Update Site Bookmarks..."); //$NON-NLS-1$
        setToolTipText("Manage favorite update sites"); //$NON-NLS-1$
    }

    public void run() {
        Shell shell = PulseExplorerActivator.getDefault().getWorkbench()
                .getActiveWorkbenchWindow().getShell();
        UpdateSiteManagementDialog dlg = new UpdateSiteManagementDialog(shell);
        dlg.open();
    }

    /**
     * Returning true for every selection, including null or empty, keeps the action enabled
     * whatever is selected in the viewer.
     */
    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        return true;
    }

}
