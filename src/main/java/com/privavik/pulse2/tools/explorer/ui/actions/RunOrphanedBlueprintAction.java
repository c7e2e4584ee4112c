/*
 * Starts the launcher executable of a ClientBlueprint that is orphaned from the server as a
 * separate operating-system process. Enablement requires exactly one selected element that unwraps
 * to an orphaned ClientBlueprint, and run repeats that check. It then resolves the p2 profile
 * through P2Bridge, asks P2LauncherServices for the launcher's file name and starts it from the
 * profile's install folder.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class RunOrphanedBlueprintAction extends PulseBaseSelectionListenerAction {

    public RunOrphanedBlueprintAction() {
        super("Run...");
        setToolTipText("Run this profile as a new instance");

        ImageDescriptor id = PulseExplorerActivator.getImageDescriptor(
                new SystemOverrideScope(),
                "com.privavik.pulse.explorer.image.run.action");
        setImageDescriptor(id);
        id = PulseExplorerActivator.getImageDescriptor(
                new SystemOverrideScope(),
                "com.privavik.pulse.explorer.image.run.action.disabled");
        setDisabledImageDescriptor(id);
    }

    @Override
    public void run() {
        IStructuredSelection sel = getStructuredSelection();
        if (sel == null || sel.isEmpty()) {
            return;
        }

        Object selectedObject = unwrap(sel.getFirstElement());
        if (!(selectedObject instanceof ClientBlueprint)) {
            return;
        }
        ClientBlueprint profile = (ClientBlueprint) selectedObject;

        if (!profile.isOrphanedFromServer()) {
            return;
        }

        // The install folder comes from the p2 profile's PROP_INSTALL_FOLDER property, and the
        // launcher file name is resolved within that profile.
        IProfile p2Profile = P2Bridge.lookupProfile(profile);
        String launcherExecutable = P2LauncherServices.getDefault()
                .getExecutableFilename(p2Profile, new NullProgressMonitor());
        File installFolder = new File(
                p2Profile.getProperty(IProfile.PROP_INSTALL_FOLDER));

        ProcessBuilder pb = new ProcessBuilder();
        // The command is the absolute path of the launcher inside the install folder. The working
        // directory is that folder too, so relative paths used by the launched program resolve
        // there.
        pb.command(new File(installFolder, launcherExecutable)
                .getAbsolutePath());
        pb.directory(installFolder);
        try {
            // start returns once the process is created and does not wait for it to finish. An
            // IOException, for example from a missing executable, shows an error dialog naming the
            // folder.
            pb.start();
        } catch (IOException e) {
            MessageDialog.openError(null, "Cannot Run",
                    "Could not run Eclipse located in " + installFolder);
        }
    }

    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        // Disables the action unless exactly one element is selected and it unwraps to a
        // ClientBlueprint that reports being orphaned from the server.
        if (selection == null || selection.size() != 1) {
            return false;
        }
        Object selectedObject = unwrap(selection.getFirstElement());
        if (!(selectedObject instanceof ClientBlueprint)) {
            return false;
        }
        ClientBlueprint blueprint = (ClientBlueprint) selectedObject;
        return blueprint.isOrphanedFromServer();
    }
}
