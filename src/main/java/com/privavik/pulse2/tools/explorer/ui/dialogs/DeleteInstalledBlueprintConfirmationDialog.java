/*
 * Asks a yes/no question about deleting an installed blueprint and adds a checkbox below the
 * message. The checkbox chooses whether the installed contents are also removed from disk. It
 * starts checked each time the custom area is built, and its listener copies every toggle into
 * deleteInstall. After open returns, the caller reads the choice with getShouldDeleteInstall; the
 * value does not depend on whether Yes or No was pressed.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A Confirmation dialog for deleting a installed blueprint. Including
 * deleting the contents of the blueprint.
 */
public class DeleteInstalledBlueprintConfirmationDialog extends MessageDialog {

	protected boolean deleteInstall;

	public DeleteInstalledBlueprintConfirmationDialog(
			Shell parentShell, String title, String message) {
		// No title image is shown, and the last argument makes Yes (index 0) the default button.
		super(parentShell, title, null, message, MessageDialog.QUESTION,
				new String[] { IDialogConstants.YES_LABEL,
						IDialogConstants.NO_LABEL }, 0);
	}

	protected Control createCustomArea(Composite parent) {
		deleteInstall = true;
		// main container
		Composite main = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginLeft = 41;
		layout.verticalSpacing = 3;
		main.setLayout(layout);

		final Button deleteInstallButton = new Button(main, SWT.CHECK);
		deleteInstallButton
				.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		deleteInstallButton.setText("Delete installed contents from disk");
		deleteInstallButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				deleteInstall = deleteInstallButton.getSelection();
			}
		});
		// In SWT, setSelection does not fire the selection listener, so deleteInstall was set to
		// true above to match the checked box.
		deleteInstallButton.setSelection(deleteInstall);

		Label selectionNote = new Label(main, SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalIndent = 18;
		selectionNote.setLayoutData(gd);
		selectionNote.setText("Note: this will not affect downloaded software stored in the cache.");

		return main;
	}

	/**
	 * Returns false if called before createCustomArea has run, because the field still holds its
	 * default value.
	 */
	public boolean getShouldDeleteInstall() {
		return deleteInstall;
	}

}
