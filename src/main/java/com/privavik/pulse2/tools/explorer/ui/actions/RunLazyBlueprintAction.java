/*
 * Installs a single LazyBlueprint if needed and then runs it by calling apply on it.
 * updateSelection switches the label between "Install then Run..." and "Run..." according to
 * whether the profile is installed. It enables the action only for a high-fidelity profile that is
 * not busy. run checks, in this order, that no profile of the same user is busy, that a required
 * freelance enablement is available and that the profile's filter matches this platform; each
 * failed check returns before apply, and the busy and platform checks first show a warning.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.actions.IRunLazyBlueprintAction;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEnablements;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.FreelanceUtil;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class RunLazyBlueprintAction extends PulseBaseSelectionListenerAction
        implements IRunLazyBlueprintAction {

    boolean fullValidate = false;

    public RunLazyBlueprintAction() {
        // Starts with the install labels; updateSelection replaces them with the run labels once
        // the selected profile is installed.
        super(getInstallActionTitle());
        setToolTipText(getInstallActionToolTip());

        // The enabled and disabled icons are looked up under two keys in a SystemOverrideScope.
        ImageDescriptor id = PulseExplorerActivator
                .getImageDescriptor(new SystemOverrideScope(),
                        "com.privavik.pulse.explorer.image.run.action");
        setImageDescriptor(id);
        id = PulseExplorerActivator
                .getImageDescriptor(new SystemOverrideScope(),
                        "com.privavik.pulse.explorer.image.run.action.disabled");
        setDisabledImageDescriptor(id);
    }

    private static String getInstallActionTitle() {
        return "Install then Run...";
    }

    private static String getInstallActionToolTip() {
        return "Install this profile then run as a new instance";
    }

    private static String getRunActionTitle() {
        return "Run...";
    }

    private static String getRunActionToolTip() {

        return "Run this profile as a new instance";
    }

    @Override
    public void run() {
        IStructuredSelection sel = getStructuredSelection();
        if (sel == null || sel.isEmpty()) {
            return;
        }

        // The element goes through unwrap before the type test, just as in updateSelection, so run
        // and enablement judge the same object.
        Object selectedObject = unwrap(sel.getFirstElement());
        if (!(selectedObject instanceof LazyBlueprint)) {
            return;
        }
        LazyBlueprint profile = (LazyBlueprint) selectedObject;
        // verify that no profile of the same user is being installed/updated
        {
            // A null monitor means there are no monitored profiles for this user, and the check is
            // skipped. Otherwise any busy profile of the user blocks the run, and the warning
            // names both the selected profile and the busy one.
            LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor
                    .getMonitorForUser(profile.getUserID());
            if (monitor != null) {
                for (LazyBlueprint installedProfile : monitor.getBlueprints()) {
                    if (installedProfile.getTransientContext().isBusy()) {
                        String message = MessageFormat
                                .format("The profile {0} can not be run since another profile is already being updated; please wait for {1} to finish updating.",
                                        profile.getBranding().getTitle(),
                                        installedProfile.getBranding()
                                                .getTitle());
                        MessageDialog
                                .openWarning(Display.getCurrent()
                                        .getActiveShell(),
                                        "Another Operation in Progress", message);
                        return;
                    }
                }
            }
        }
        // Uses the requirement merged across scopes; only when it lists FREELANCE must freelance
        // be enabled before running.
        ClientBlueprintEnablements enablementsRequirement = profile
                .getMergedRequirement(ClientBlueprintEnablements.class);
        if (enablementsRequirement != null
                && enablementsRequirement.getRequiredEnablements()
                        .contains(UserEnablementType.FREELANCE)) {

            if (!FreelanceUtil.checkFreelanceEnabled()) {
                FreelanceUtil
                        .warnUserThatFreelanceProfileUnavailable();
                return;
            }
        }

        // The warning includes Platform.getOS() and Platform.getOSArch(), so the user sees which
        // OS and architecture failed the profile's filter.
        if (!ClientBlueprint.isApplicable(profile.getFilter())) {
            MessageDialog.openWarning(Display.getCurrent().getActiveShell(),
                    "Cannot Run", MessageFormat
                            .format("Could not run {0} because it is not available for your OS ({1}) and architecture ({2}).",
                                    profile.getBranding().getTitle(),
                                    Platform.getOS(), Platform.getOSArch()));
            return;
        }

        // Passes the shell of the active part's site; this chain needs an active workbench window,
        // page and part at the time of the call.
        profile.apply(PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getActivePage().getActivePart().getSite().getShell());
    }


    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        // Disables the action unless exactly one element is selected and, once unwrapped, it is a
        // LazyBlueprint.
        if (selection == null || selection.size() != 1) {
            return false;
        }
        Object selectedObject = unwrap(selection.getFirstElement());
        if (!(selectedObject instanceof LazyBlueprint)) {
            return false;
        }
        LazyBlueprint lazyProfile = (LazyBlueprint) selectedObject;
        // The labels are updated before the fidelity and busy test, so even a disabled action
        // shows the label matching the selected profile.
        String text = getInstallActionTitle();
        String tooltipText = getInstallActionToolTip();
        if (lazyProfile.isInstalled()) {
            text = getRunActionTitle();
            tooltipText = getRunActionToolTip();
        }
        setText(text);
        setToolTipText(tooltipText);

        // Enabled only when the transient context reports HIGH fidelity and no operation is
        // running.
        if (lazyProfile.getTransientContext().getFidelity() != TransientContext.BlueprintFidelity.HIGH ||
                lazyProfile.getTransientContext().isBusy()) {
            return false;
        }
        return true;
    }

    @Override
    public void setFullValidate(boolean fullValidate) {
        this.fullValidate = fullValidate;
    }
}
