/*
 * Shows the blueprint's user update sites as a checkbox list and keeps OK enabled only while at
 * least one is checked. Each check change calls updateOKButton, and the button bar calls it once
 * after creation to start with OK disabled. On OK, the checked elements are copied into
 * checkedItems, and the caller reads them through getCheckedItems after the dialog closes. The
 * dialog only collects the choice and removes nothing itself.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmUpdateSite;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user check which of a profile's own update sites to remove. OK is enabled while at
 * least one site is checked.
 */
public class RemoveUpdateSiteDialog extends Dialog {

	/**
	 * Supplies the title used in the prompt and the list of sites, both read in createDialogArea.
	 */
	private final RealmMemberBlueprint blueprint;
	private CheckboxTableViewer viewer;
	/**
	 * Stays null when the dialog is cancelled or closed without OK.
	 */
	private Object[] checkedItems;

	public RemoveUpdateSiteDialog(Shell shell, RealmMemberBlueprint blueprint) {
		super(shell);
		this.blueprint = blueprint;
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Remove Update Sites");
	}

	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		Label label = new Label(composite, SWT.WRAP);
		label.setText("Select the update sites to remove from " + blueprint.getTitle()
				+ ". The software of a removed site is removed from the profile as well.");
		GridData labelData = new GridData(SWT.FILL, SWT.TOP, true, false);
		labelData.widthHint = 400;
		label.setLayoutData(labelData);

		// newCheckList gives a single-column table with a check box per row.
		viewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		viewer.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new LabelProvider() {
			public String getText(Object element) {
				if (element instanceof RealmUpdateSite) {
					RealmUpdateSite site = (RealmUpdateSite) element;
					// e.g. "Tools (file:/sites/tools/)"
					return site.getName() + " (" + site.getUpdateSite().getURI() + ")";
				}
				// Elements that are not update sites fall back to LabelProvider's default text.
				return super.getText(element);
			}
		});
		// The input is set before the listener is added, and setInput checks nothing, so OK's
		// initial state comes from createButtonsForButtonBar instead.
		viewer.setInput(blueprint.getUserUpdateSites());
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateOKButton();
			}
		});
		return composite;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// super creates OK and Cancel; nothing is checked yet, so the update that follows disables
		// OK.
		super.createButtonsForButtonBar(parent);
		updateOKButton();
	}

	private void updateOKButton() {
		// getButton returns null before the button bar is built, so the guard skips the update
		// then.
		if (getButton(IDialogConstants.OK_ID) != null)
			getButton(IDialogConstants.OK_ID).setEnabled(viewer.getCheckedElements().length > 0);
	}

	/**
	 * The checked sites are kept here, since the table is gone once the dialog closes.
	 */
	protected void okPressed() {
		checkedItems = viewer.getCheckedElements();
		super.okPressed();
	}

	/**
	 * Returns the sites checked when OK was pressed; null until then.
	 */
	public Object[] getCheckedItems() {
		return checkedItems;
	}

	protected Point getInitialSize() {
		// The fixed initial size overrides the size the layout would compute; the dialog remains
		// resizable.
		return new Point(450, 350);
	}
}
