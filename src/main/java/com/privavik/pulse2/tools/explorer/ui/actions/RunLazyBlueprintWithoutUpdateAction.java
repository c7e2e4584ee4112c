/*
 * Launches an already installed LazyBlueprint directly through LaunchService, with no update
 * check. updateSelection enables the action only for a single installed LazyBlueprint. run repeats
 * those checks, warns and stops if the profile's filter does not match this OS and architecture,
 * and otherwise starts the launch in a background Job, so the UI thread is not blocked.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.exec.LaunchService;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.launcher.ui.providers.BlueprintLaunchProgressMonitor;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.tools.explorer.ui.view.PulseExplorerMasterDetails;

import java.text.MessageFormat;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;

public class RunLazyBlueprintWithoutUpdateAction extends
        PulseBaseSelectionListenerAction {

    public RunLazyBlueprintWithoutUpdateAction(PulseExplorerMasterDetails details) {
        super("Run now (as is)...");
        this.setToolTipText("Run the profile without performing an update check");
    }

    @Override
    public void run() {
        IStructuredSelection sel = getStructuredSelection();
        if (sel == null || sel.isEmpty()) {
            return;
        }
        Object selectedObject = unwrap(sel.getFirstElement());
        if ( ! (selectedObject instanceof LazyBlueprint)) {
            return;
        }
        final LazyBlueprint lazyProfile = (LazyBlueprint) selectedObject;

        // Profiles that are not installed are ignored here as well, matching updateSelection,
        // because a direct launch needs an existing installation.
        if ( ! lazyProfile.isInstalled()) {
            return;
        }

        if (!ClientBlueprint.isApplicable(lazyProfile.getFilter())) {
            MessageDialog
                    .openWarning(
                            Display.getCurrent().getActiveShell(),
                            "Cannot Run",
                            MessageFormat
                                    .format("Could not run {0} because it is not available for your OS ({1}) and architecture ({2}).",
                                            lazyProfile.getBranding().getTitle(),
                                            Platform.getOS(),
                                            Platform.getOSArch()));
            return;
        }

        // The job name carries the profile title, for example "Running Java Dev...", and shows in
        // the progress view.
        Job job = new Job("Running " + lazyProfile.getBranding().getTitle()
                + "...") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // Launches the blueprint looked up from the lazy profile under its primary ID.
                    // Progress goes to a BlueprintLaunchProgressMonitor wrapping a
                    // NullProgressMonitor, not to the job's monitor argument.
                    LaunchService
                            .directLaunch(
                                    lazyProfile.lookupBlueprint(),
                                    lazyProfile.getPrimaryID(),
                                    new BlueprintLaunchProgressMonitor(new NullProgressMonitor()));
                } catch (Exception e) {
                    // Any exception becomes an ERROR status that carries the plugin id and the
                    // cause, so the Jobs framework reports the failure rather than losing it.
                    return new Status(IStatus.ERROR, "com.privavik.pulse2.tools.explorer.ui",
                            IStatus.OK, "Could not launch.", e);
                }
                return Status.OK_STATUS;
            }
        };
        // Marks the job as user-initiated and non-system, so the platform shows it to the user
        // instead of running it hidden.
        job.setUser(true);
        job.setSystem(false);
        job.schedule();
    }

    /**
     * Prefixes the blueprint id with "rmb-"; an id of 42 gives "rmb-42".
     */
    protected String getProfileId(RealmMemberBlueprint blueprint) {
        return "rmb-" + blueprint.getId();
    }

    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        // Enabled only for a single selected element that unwraps to a LazyBlueprint which is
        // already installed.
        if (selection == null || selection.size() != 1) {
            return false;
        }
        Object selectedObject = unwrap(selection.getFirstElement());
        if ( ! (selectedObject instanceof LazyBlueprint)) {
            return false;
        }
        LazyBlueprint lazyProfile = (LazyBlueprint) selectedObject;
        return lazyProfile.isInstalled();
    }
}
