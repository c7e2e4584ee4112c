/*
 * Lets the user name a new profile category and, on OK, asks the blueprints monitor from
 * ModelServices to create a group with that name. The shell fixed at construction parents the
 * dialog.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.dialogs.NewLazyBlueprintGroupDialog;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class NewLazyBlueprintGroupAction extends PulseBaseSelectionListenerAction {

    private final Shell shell;

    public NewLazyBlueprintGroupAction(Shell shell) {
        super("New Profile Category..."); //$NON-NLS-1$
        this.shell = shell;
        setText("New Profile Category..."); //$NON-NLS-1$
        setToolTipText("Create a new profile category"); //$NON-NLS-1$
        setImageDescriptor(PulseExplorerActivator
                .getImageDescriptor("/icons/actions16/group12.png")); //$NON-NLS-1$
    }

    @Override
    public void run() {
        // The monitor is fetched once and used both to build the dialog and to create the group;
        // if the dialog is cancelled, nothing is created.
        LazyBlueprintsMonitor monitor = ModelServices.getInstance().getBlueprintsMonitor();
        NewLazyBlueprintGroupDialog dialog = new NewLazyBlueprintGroupDialog(
                shell, monitor);
        if (dialog.open() == Window.OK)
            monitor.newBlueprintGroup(dialog.getValue());
    }
}
