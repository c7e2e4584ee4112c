package com.privavik.pulse2.client.launcher.ui;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.SelectBlueprintToShareState;
import com.privavik.pulse2.client.common.launcher.transition.ShareBlueprintWithGroupTransition;
import com.privavik.pulse2.client.launcher.ui.wizard.SelectBlueprintToSharePage;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.Wizard;

/**
 * A wizard that shows a launcher flow from the given state on and, on Finish, takes the flow's
 * last transition.
 */
public class LauncherFlowWizard extends Wizard {

	private static final String PLUGIN_ID = "com.privavik.pulse2.tools.explorer.ui";

	private final SelectBlueprintToSharePage page;

	/**
	 * Creates the wizard starting at the state. Throws a CoreException for a state the wizard
	 * has no page for.
	 */
	public LauncherFlowWizard(State state) throws CoreException {
		if (!(state instanceof SelectBlueprintToShareState)) {
			throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID,
					"The launcher wizard has no page for " + (state == null ? "no state" : state.getClass().getName())));
		}
		page = new SelectBlueprintToSharePage((SelectBlueprintToShareState) state);
		setWindowTitle(state.getTitle());
		setNeedsProgressMonitor(true);
	}

	@Override
	public void addPages() {
		addPage(page);
	}

	/**
	 * Shares the chosen profile with the group; on failure the page shows why and the wizard
	 * stays open.
	 */
	@Override
	public boolean performFinish() {
		final ShareBlueprintWithGroupTransition transition = page.getState().viaShareBlueprint(page.getSelectedBlueprint());
		try {
			getContainer().run(true, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						transition.transition(monitor);
					} catch (TransitionFailedException e) {
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			page.setErrorMessage(cause.getMessage());
			return false;
		} catch (InterruptedException e) {
			return false;
		}
		return true;
	}
}
