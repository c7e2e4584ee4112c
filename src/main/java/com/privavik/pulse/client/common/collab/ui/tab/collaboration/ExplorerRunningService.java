package com.privavik.pulse.client.common.collab.ui.tab.collaboration;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Checks that the Pulse Explorer is not running before a step that changes who is signed in.
 */
public class ExplorerRunningService {

	private ExplorerRunningService() {
	}

	/**
	 * Tells whether the explorer is shut down. While its workbench runs, the message is shown and
	 * false is returned; must be called on the UI thread.
	 */
	public static boolean checkExplorerNotRunning(String message) {
		if (!PlatformUI.isWorkbenchRunning()) {
			return true;
		}
		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Pulse Explorer Running", message);
		return false;
	}
}
