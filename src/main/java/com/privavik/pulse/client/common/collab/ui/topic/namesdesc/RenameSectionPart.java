package com.privavik.pulse.client.common.collab.ui.topic.namesdesc;

import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section for renaming a profile (the managed form's input, a LazyBlueprint): a name field
 * checked by the validator, its message, and a link to the profile's Collaboration tab
 * (href "goToCollaborationTab"). The rename button given by the dialog is enabled only while the
 * name is valid.
 */
public class RenameSectionPart extends SizzleSectionPart {

	private final IInputValidator validator;

	private Text nameText;

	private Label messageLabel;

	private Button renameButton;

	private LazyBlueprint blueprint;

	/**
	 * Creates the section in the parent; the validator checks names: null means valid, any
	 * message (even "") keeps the rename button disabled.
	 */
	public RenameSectionPart(Composite parent, FormToolkit toolkit, IInputValidator validator,
			HyperlinkAdapter hyperlinkAdapter) {
		super(parent, toolkit);
		this.validator = validator;
		createContents(toolkit, hyperlinkAdapter);
	}

	private void createContents(FormToolkit toolkit, HyperlinkAdapter hyperlinkAdapter) {
		SizzleSection section = getSection();
		section.setText("Rename Profile"); //$NON-NLS-1$

		Composite client = toolkit.createComposite(getContentsParent(), SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 2;
		client.setLayout(layout);

		toolkit.createLabel(client, "Name:"); //$NON-NLS-1$
		nameText = toolkit.createText(client, "", SWT.SINGLE | SWT.BORDER); //$NON-NLS-1$
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validate();
			}
		});

		messageLabel = toolkit.createLabel(client, "", SWT.WRAP); //$NON-NLS-1$
		messageLabel.setForeground(client.getDisplay().getSystemColor(SWT.COLOR_RED));
		GridData messageData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		messageData.widthHint = 300;
		messageLabel.setLayoutData(messageData);

		FormText hint = toolkit.createFormText(client, true);
		PulseToolkit.getDefault().adaptFormText(toolkit, hint);
		GridData hintData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		hintData.widthHint = 300;
		hint.setLayoutData(hintData);
		hint.setText("<form><p>The new name is shown to you only. To see whom this profile is shared with, " //$NON-NLS-1$
				+ "go to its <a href=\"goToCollaborationTab\">Collaboration tab</a>.</p></form>", true, false); //$NON-NLS-1$
		if (hyperlinkAdapter != null) {
			hint.addHyperlinkListener(hyperlinkAdapter);
		}

		section.setClient(client);
		section.childrenUpdated();
	}

	/**
	 * Keeps the profile to rename when it is the form's input.
	 */
	@Override
	public boolean setFormInput(Object input) {
		if (input instanceof LazyBlueprint) {
			blueprint = (LazyBlueprint) input;
			markStale();
			return true;
		}
		return false;
	}

	/**
	 * Shows the profile's current name, selected, in the name field.
	 */
	@Override
	public void refresh() {
		super.refresh();
		if (blueprint == null || nameText.isDisposed()) {
			return;
		}
		String title = blueprint.getBranding().getTitle();
		nameText.setText(title == null ? "" : title); //$NON-NLS-1$
		nameText.selectAll();
		nameText.setFocus();
		validate();
	}

	/**
	 * Returns the entered name without surrounding blanks.
	 */
	public String getNewName() {
		return nameText.getText().trim();
	}

	/**
	 * Sets the button that renames; it is enabled only while the name is valid.
	 */
	public void setRenameButton(Button button) {
		this.renameButton = button;
		validate();
	}

	/**
	 * Shows the validator's message for the entered name and enables the rename button when there
	 * is none.
	 */
	private void validate() {
		if (nameText == null || nameText.isDisposed()) {
			return;
		}
		String message = validator == null ? null : validator.isValid(getNewName());
		messageLabel.setText(message == null ? "" : message); //$NON-NLS-1$
		if (renameButton != null && !renameButton.isDisposed()) {
			renameButton.setEnabled(message == null);
		}
	}
}
