package com.privavik.pulse2.client.launcher.ui.wizard;

import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog a launcher flow wizard runs in; it grows to fit each page the flow shows.
 */
public class DynamicWizardDialog extends WizardDialog {

	/**
	 * Creates the dialog for the wizard.
	 */
	public DynamicWizardDialog(Shell parentShell, LauncherFlowWizard wizard) {
		super(parentShell, wizard);
	}

	/**
	 * Shows the page and makes the dialog large enough for it.
	 */
	@Override
	public void showPage(IWizardPage page) {
		super.showPage(page);
		updateSize();
	}
}
