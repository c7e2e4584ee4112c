/*
 * Switches the active page of the workbench window to the Pulse Explorer perspective when run as a
 * window action delegate. The workbench passes the window to init before run, and dispose clears
 * it. If the perspective id is not registered, an error goes to the plug-in log and the page is
 * left unchanged.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.view.PulseExplorerPerspective;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

public class OpenPulseExplorerAction implements IWorkbenchWindowActionDelegate {
	
	private IWorkbenchWindow window;
	
	public OpenPulseExplorerAction () {
	}

	public void dispose() {
        this.window = null;
	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}

	public void run(IAction action) {
		IPerspectiveDescriptor desc = PlatformUI.getWorkbench().getPerspectiveRegistry()
			.findPerspectiveWithId(PulseExplorerPerspective.PERSPECTIVE_ID);
		if (desc != null) {
			window.getActivePage().setPerspective(desc);
		} else {
			PulseExplorerActivator.getDefault().getLog().log(new Status(IStatus.ERROR, 
				"com.privavik.pulse2.tools.explorer.ui", "Could not find PulseExplorerPerspective!"));
		}
	}

	/**
	 * Enablement does not depend on the selection, so nothing is tracked here.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

}
