package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.model.RealmSoftware;

import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;

/**
 * Asks whether software may be added together with the software it requires. The list of required
 * software and the question come from AddImpliedRealmSoftwareSectionPart; Yes returns OK, No
 * returns CANCEL.
 */
public class AddImpliedRealmSoftwareFormDialog extends FormDialog {

	private final RealmSoftware selectedSoftware;
	private final Set<ClientCatalogSoftware> impliedSoftware;

	public AddImpliedRealmSoftwareFormDialog(Shell shell, RealmSoftware selectedSoftware,
			Set<ClientCatalogSoftware> impliedSoftware) {
		super(shell);
		this.selectedSoftware = selectedSoftware;
		this.impliedSoftware = impliedSoftware;
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Software");
	}

	/**
	 * The managed form's input is the software being added; the section part reads it to word its
	 * texts.
	 */
	protected void createFormContent(IManagedForm mform) {
		Composite body = mform.getForm().getBody();
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 4;
		layout.marginWidth = 4;
		body.setLayout(layout);
		AddImpliedRealmSoftwareSectionPart part = new AddImpliedRealmSoftwareSectionPart(body,
				mform.getToolkit(), impliedSoftware);
		part.getSection().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		mform.addPart(part);
		mform.setInput(selectedSoftware);
		part.refresh();
	}

	/**
	 * Yes and No replace OK and Cancel, since the section ends with a question.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.YES_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.NO_LABEL, false);
	}
}
