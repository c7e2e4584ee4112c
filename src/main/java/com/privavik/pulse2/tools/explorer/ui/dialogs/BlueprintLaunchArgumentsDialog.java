/*
 * Shows a resizable dialog with two multi-line fields, one for command-line arguments and one for
 * VM arguments, each filled from the caller's values with null read as empty. Typing in either
 * field copies its text into commandArgs or vmArgs and then re-evaluates the buttons. OK is
 * enabled only once either value differs from its initial text, and Restore Defaults only while
 * either differs from its default. Restore Defaults writes the defaults back into the fields,
 * which fires the same modify listeners. After the dialog closes, callers read the trimmed results
 * through getCommandArgs and getVMArgs.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * An TitleAreaDialog for editing the Eclipse program arguments and VM
 * arguments.
 */
public class BlueprintLaunchArgumentsDialog extends TitleAreaDialog {

	/**
	 * Custom button id; buttonPressed sends it to restoreDefaultsPressed and passes every other id
	 * to the superclass.
	 */
	private static int RESTORE_DEFAULTS_ID = 10000;

	private String initialCommandArgs;
	private String defaultCommandArgs;
	protected Text commandArgsText;
	protected String commandArgs;

	private String initialVMArgs;
	private String defaultVMArgs;
	protected Text vmArgsText;
	protected String vmArgs;

	public BlueprintLaunchArgumentsDialog(Shell parentShell, String eclipseArgs,
			String defaultCommandArgs, String vmArgs, String defaultVMArgs) {
		super(parentShell);
		// SHELL_TRIM adds the usual title-bar controls and a resizable border, so the two text
		// areas can be enlarged.
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
		this.initialCommandArgs = (eclipseArgs == null) ? "" : eclipseArgs; //$NON-NLS-1$
		this.defaultCommandArgs = (defaultCommandArgs == null) ? "" : defaultCommandArgs; //$NON-NLS-1$
		this.initialVMArgs = (vmArgs == null) ? "" : vmArgs; //$NON-NLS-1$
		this.defaultVMArgs = (defaultVMArgs == null) ? "" : defaultVMArgs; //$NON-NLS-1$
		// These start as the initial values, so a field typed back to its original text is
		// unchanged.
		this.commandArgs = this.initialCommandArgs;
		this.vmArgs = this.initialVMArgs;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Edit Launch Arguments"); //$NON-NLS-1$
	}

	/**
	 * Restore Defaults starts with the same test updateButtonEnablement uses, applied to the
	 * initial values because nothing has been edited yet; OK starts disabled for the same reason.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// create restore defaults button
		boolean enabled = !defaultCommandArgs.equals(initialCommandArgs)
				|| !defaultVMArgs.equals(initialVMArgs);
		createButton(parent, RESTORE_DEFAULTS_ID, "Restore Defaults", false)
				.setEnabled(enabled);

		// create Ok button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true).setEnabled(false);

		// create Cancel button.
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		setTitle("Edit Launch Arguments");
		String description = PropertyServices
				.getStringProperty(
						"com.privavik.pulse.explorer.launch.args.dialog.description",
						new SystemOverrideScope(), "");
		setMessage(description);
		// Main composite
		Composite comp = new Composite(container, SWT.NONE);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		comp.setLayout(new GridLayout(1, false));
		// Command field
		(new Label(comp, SWT.NONE)).setText("Command line arguments:");
		commandArgsText = new Text(comp, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER
				| SWT.WRAP);
		// The text is set before the listener is added, so no modify event fires while the area is
		// built. JFace creates the button bar after createDialogArea, so getButton would still
		// return null at this point.
		commandArgsText.setText(initialCommandArgs);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		commandArgsText.setLayoutData(gd);
		commandArgsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				commandArgs = commandArgsText.getText();
				updateButtonEnablement();
			}
		});
		// VM Argments:
		(new Label(comp, SWT.NONE)).setText("VM arguments:");
		vmArgsText = new Text(comp, SWT.V_SCROLL | SWT.MULTI | SWT.BORDER
				| SWT.WRAP);
		vmArgsText.setText(initialVMArgs);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		vmArgsText.setLayoutData(gd);
		vmArgsText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				vmArgs = vmArgsText.getText();
				updateButtonEnablement();
			}
		});

		return container;
	}

	protected void buttonPressed(int buttonId) {
		if (RESTORE_DEFAULTS_ID == buttonId) {
			restoreDefaultsPressed();
		} else {
			super.buttonPressed(buttonId);
		}
	}

	private void restoreDefaultsPressed() {
		// Setting the text fires each field's modify listener, which stores the default in
		// commandArgs or vmArgs and refreshes the buttons. For example, initial "-clean" with
		// default "" leaves Restore Defaults disabled and OK enabled.
		commandArgsText.setText(defaultCommandArgs);
		vmArgsText.setText(defaultVMArgs);
	}

	/**
	 * Comparisons use the untrimmed text, so typing a trailing space after "-clean" enables OK
	 * even though getCommandArgs would still return "-clean".
	 */
	protected void updateButtonEnablement() {
		// enable/disable restore defaults button
		boolean enable = !defaultCommandArgs.equals(commandArgs)
				|| !defaultVMArgs.equals(vmArgs);
		getButton(RESTORE_DEFAULTS_ID).setEnabled(enable);

		// enable/disable ok button
		enable = !initialCommandArgs.equals(commandArgs)
				|| !initialVMArgs.equals(vmArgs);
		getButton(IDialogConstants.OK_ID).setEnabled(enable);
	}

	/**
	 * Trimming also drops newlines typed into the multi-line field; for example " -Xmx512m\n"
	 * yields "-Xmx512m".
	 */
	public String getVMArgs() {
		if (vmArgs == null)
			return "";

		return vmArgs.trim();
	}

	public String getCommandArgs() {
		if (commandArgs == null)
			return "";

		return commandArgs.trim();
	}

	/**
	 * This is only the starting size in pixels; the trimmed shell can still be resized.
	 */
	protected Point getInitialSize() {
		return new Point(500, 400);
	}
}
