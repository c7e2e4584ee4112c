package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintEnablements;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.FreelanceUtil;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Runs a catalog profile once, without adding it to My Profiles: the profile is installed into its
 * own folder if needed and started as a new instance, as Run does for a profile of My Profiles.
 */
public class RunRealmBlueprintAction extends PulseBaseSelectionListenerAction {

	/**
	 * The kind of profile this action runs.
	 */
	private final Class<? extends IRealmBlueprint> profileType;

	public RunRealmBlueprintAction() {
		this(RealmBlueprint.class);
	}

	/**
	 * Creates the action for profiles of the given kind.
	 */
	protected RunRealmBlueprintAction(Class<? extends IRealmBlueprint> profileType) {
		super("Run...");
		this.profileType = profileType;
		setToolTipText("Run this profile as a new instance without adding it to My Profiles");
		setImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.run.action"));
		setDisabledImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.run.action.disabled"));
	}

	/**
	 * Runs the first selected element when it (unwrapped) is a profile of this action's kind.
	 */
	@Override
	public void run() {
		IRealmBlueprint blueprint = getSelectedProfile(getStructuredSelection());
		if (blueprint == null)
			return;
		runWithoutAdding(toClientBlueprint(blueprint), blueprint.requiresFreelance());
	}

	/**
	 * Enabled when the first selected element, unwrapped, is a profile of this action's kind.
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		return getSelectedProfile(selection) != null;
	}

	/**
	 * Returns the first selected element, unwrapped, when it is a profile of this action's kind;
	 * else null.
	 */
	private IRealmBlueprint getSelectedProfile(IStructuredSelection selection) {
		if (selection == null || selection.isEmpty())
			return null;
		Object selected = unwrap(selection.getFirstElement());
		return profileType.isInstance(selected) ? (IRealmBlueprint) selected : null;
	}

	/**
	 * Returns the client blueprint that runs the catalog profile.
	 */
	protected ClientBlueprint toClientBlueprint(IRealmBlueprint blueprint) {
		return ClientBlueprintServices.fromRealmBlueprint((RealmBlueprint) blueprint);
	}

	/**
	 * Installs and runs the client blueprint for the current user. The checks of Run come first,
	 * in the same order, and the first that fails warns and stops: no profile of the user may be
	 * being updated, a Freelance profile needs Freelance access, and the profile must be available
	 * for this OS and architecture.
	 */
	protected void runWithoutAdding(ClientBlueprint clientBlueprint, boolean requiresFreelance) {
		Shell shell = Display.getCurrent().getActiveShell();
		String title = clientBlueprint.getBranding().getTitle();

		LazyBlueprintsMonitor monitor = ModelServices.getInstance().getBlueprintsMonitor();
		if (monitor != null) {
			for (LazyBlueprint profile : monitor.getBlueprints()) {
				if (profile.getTransientContext().isBusy()) {
					MessageDialog.openWarning(shell, "Another Operation in Progress", MessageFormat.format(
							"The profile {0} can not be run since another profile is already being updated; please wait for {1} to finish updating.",
							title, profile.getBranding().getTitle()));
					return;
				}
			}
		}

		// The catalog blueprint's own flag and the enablements its software asks for both count.
		ClientBlueprintEnablements enablements = clientBlueprint
				.getMergedRequirement(ClientBlueprintEnablements.class);
		if (requiresFreelance || (enablements != null
				&& enablements.getRequiredEnablements().contains(UserEnablementType.FREELANCE))) {
			if (!FreelanceUtil.checkFreelanceEnabled()) {
				FreelanceUtil.warnUserThatFreelanceProfileUnavailable();
				return;
			}
		}

		if (!ClientBlueprint.isApplicable(clientBlueprint.getFilter())) {
			MessageDialog.openWarning(shell, "Cannot Run", MessageFormat.format(
					"Could not run {0} because it is not available for your OS ({1}) and architecture ({2}).",
					title, Platform.getOS(), Platform.getOSArch()));
			return;
		}

		RealmMember user = ModelServices.getInstance().getCurrentUser();
		if (user != null && user.getUser() != null)
			clientBlueprint.setUserID(user.getUser().getId());
		LazyBlueprint.goTransient(clientBlueprint).apply(shell);
	}
}
