/*
 * Builds a title-area dialog that shows the application title and a fixed version line, then a
 * two-column grid of name and value rows for the server host, the current user and the realm. The
 * caption and the title area both come from getApplicationTitle, so they always match. The session
 * data is read once, when the dialog area is created, so an open dialog does not follow later
 * changes.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Tells which application and version this is, and the server, user and realm of the session.
 */
public class AboutPulseDialog extends TitleAreaDialog {

	public AboutPulseDialog(Shell shell) {
		super(shell);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		// With the default title property the caption reads "About Pulse".
		shell.setText("About " + getApplicationTitle());
	}

	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle(getApplicationTitle());
		setMessage("Version 3.0");
		setTitleImage(PulseExplorerActivator.getImage(new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.pulse.logo"));

		Composite body = new Composite(area, SWT.NONE);
		body.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Two columns, so each addRow call fills exactly one row: the name on the left, the value
		// on the right.
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		layout.horizontalSpacing = 10;
		body.setLayout(layout);

		ModelServices model = ModelServices.getInstance();
		// No loaded user shows "Anonymous User", and no realm shows an empty name.
		RealmMember user = model.getCurrentUser();
		Realm realm = model.getRealm();
		addRow(body, "Server:", MaynstallActionServices.getInstance().getMaynstallClient().getHost());
		addRow(body, "User:", user == null ? "Anonymous User" : user.getDisplayName());
		addRow(body, "Realm:", realm == null ? "" : realm.getName());
		return area;
	}

	/**
	 * Only a Close button; the dialog changes nothing.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	private void addRow(Composite body, String name, String value) {
		new Label(body, SWT.NONE).setText(name);
		// SWT's Label.setText throws on null, so a missing value such as an unknown host becomes
		// an empty string.
		new Label(body, SWT.NONE).setText(value == null ? "" : value);
	}

	/**
	 * The application title property, "Pulse" by default, as the About action names it.
	 */
	private String getApplicationTitle() {
		return PropertyServices.getStringProperty("com.privavik.pulse.common.application.title",
				new SystemOverrideScope(), "Pulse");
	}
}
