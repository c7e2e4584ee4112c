/*
 * Shows a rename form section for a blueprint and reports how the user left. Rename stores the
 * section's new name and returns OK. Cancel returns CANCEL. A hyperlink whose href is
 * goToCollaborationTab returns the custom SELECT_TAB code, and both non-OK exits clear the name.
 * The section part receives the caller's input validator and the Rename button. createFormContent
 * must run before createButtonBar, because the button bar uses the toolkit and section part it
 * sets up.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse.client.common.collab.ui.topic.namesdesc.RenameSectionPart;
import com.privavik.pulse.client.contrib.ui.PulseToolkit;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.FormDialog;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class RenameBlueprintDialog extends FormDialog {

	/**
	 * Return code for the hyperlink exit; 10 is distinct from Window.OK (0) and Window.CANCEL (1).
	 */
	public static final int SELECT_TAB = 10;

	private LazyBlueprint blueprint;
	private final IInputValidator validator;
	private FormToolkit toolkit;
	protected RenameSectionPart renamePart;
	/**
	 * Set only when Rename closes the dialog; null after Cancel or the hyperlink.
	 */
	protected String newName;

	public RenameBlueprintDialog(Shell parent, LazyBlueprint blueprint, IInputValidator validator) {
		super(parent);
		this.blueprint = blueprint;
		this.validator = validator;
	}

	@Override
	protected void createFormContent(IManagedForm mform) {
		getShell().setText("Rename Profile");
		Composite composite = mform.getForm().getBody();
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		composite.setLayout(new GridLayout());

		toolkit = mform.getToolkit();
		Composite formComposite = toolkit.createComposite(composite);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.widthHint = 375;
		formComposite.setLayoutData(gd);
		formComposite.setLayout(new GridLayout());

		renamePart = new RenameSectionPart(formComposite, toolkit, validator, getHyperlinkAdapter());
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		renamePart.getSection().setLayoutData(gd);

		mform.addPart(renamePart);
		// The part is added first so that setInput hands it the blueprint as form input; refresh
		// then brings the form up to date.
		mform.setInput(blueprint);
		mform.refresh();
	}

	private HyperlinkAdapter getHyperlinkAdapter() {
		return new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				// Only this href closes the dialog; any other link is ignored.
				if ("goToCollaborationTab".equals(e.getHref())) {
					newName = null;
					setReturnCode(SELECT_TAB);
					close();
				}
			}
		};
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		// Replaces the standard button bar. The toolkit is assigned in createFormContent, which
		// the dialog runs while building the dialog area, before the button bar.
		Composite composite = toolkit.createComposite(parent, SWT.NULL);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		composite.setLayout(new GridLayout());

		Composite buttonGroup = toolkit.createComposite(composite, SWT.NONE);
		buttonGroup.setLayoutData(new GridData(SWT.END, SWT.FILL, true, false));
		// Two equal-width columns, one per button, kept at the right-hand end.
		buttonGroup.setLayout(new GridLayout(2, true));

		Button renameButton = PulseToolkit.getDefault().createSectionPushButton(toolkit, "Rename", buttonGroup);
		renameButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Makes Rename the default button, so pressing Enter triggers it.
		buttonGroup.getShell().setDefaultButton(renameButton);
		renameButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Captures the section's name into newName, which getNewName can still return
				// after the dialog closes.
				newName = renamePart.getNewName();
				setReturnCode(Window.OK);
				close();
			}
		});
		renamePart.setRenameButton(renameButton);

		Button cancelButton = PulseToolkit.getDefault().createSectionPushButton(toolkit, "Cancel", buttonGroup);
		cancelButton.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		cancelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				newName = null;
				setReturnCode(Window.CANCEL);
				close();
			}
		});

		return composite;
	}

	/**
	 * Returns the name chosen with Rename, or null for any other exit.
	 */
	public String getNewName() {
		return newName;
	}

}
