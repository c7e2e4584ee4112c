/*
 * Shows one tip image, taken from the system-override image scope, with a single Close button.
 * createButtonBar builds a right-aligned row that holds only that button. Pressing Close ends the
 * dialog with return code OK.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SwitchRealmsTipDialog extends TrayDialog {

	public SwitchRealmsTipDialog(Shell parentShell) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Did You Know");
	}

	/**
	 * Replaces the default button bar so that its only content is the Close button, set at the
	 * right edge with no margins.
	 */
	protected Control createButtonBar(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 0; // this is incremented by createButton
		layout.makeColumnsEqualWidth = true;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		// Spacing is converted from dialog units, so the gap scales with the dialog font.
		layout.horizontalSpacing = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_SPACING);
		layout.verticalSpacing = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.GRAB_HORIZONTAL));
		composite.setFont(parent.getFont());

		createButtonsForButtonBar(composite);
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// Close is the default button, so Enter also dismisses the tip.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = new Composite(parent, SWT.NONE);
		area.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout();
		// Zero margins let the image reach the edges of the dialog area.
		gl.marginHeight = gl.marginWidth = 0;
		area.setLayout(gl);
		
		// The label grabs no extra space, so resizing the shell leaves the image at its own size.
		Label l = new Label(area, SWT.BORDER);
		l.setImage(PulseExplorerActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.info.startup.1"));
		l.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		return area;
	}

	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.CLOSE_ID == buttonId) {
			// Close counts as acceptance, so code that opens the dialog sees OK when the user
			// clicks it.
			setReturnCode(OK);
			close();
		} else {
			// Other ids keep the inherited handling, though this dialog creates no other buttons.
			super.buttonPressed(buttonId);
		}
	}

}
