/*
 * Lets the user pick which permissions a shared profile grants to a group, in a modal dialog.
 * Every RealmCustomizedBlueprintAuthorizedGroupPermissions value except the two reshare values
 * appears as a checkbox row, pre-checked from the blueprint's current set. Selecting a row shows a
 * longer description under the table. Checking EVERYONE_OWNER or GROUPADMIN_OWNER grays related
 * rows, both at open time and on each toggle. On OK the checked rows are copied out before the
 * widgets close, and the caller reads them through getCheckedPermissions. The blueprint is only
 * read, never changed.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.common.provisioning.user.ClientGroupBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormText;

public class EditClientGroupBlueprintPermissionsDialog extends TitleAreaDialog {

	/**
	 * Read only in setInitialCheckedElements, for the starting check marks.
	 */
	private ClientGroupBlueprint groupBlueprint;
	private CheckboxTableViewer viewer;
	private FormText formText;
	/**
	 * Stays null until okPressed runs, so it is set only when the dialog closes through OK.
	 */
	private Object[] checkedPermissions;

	/**
	 * The extra style bits are OR-ed onto the default shell style, so the default bits are kept.
	 */
	public EditClientGroupBlueprintPermissionsDialog(Shell parentShell,
			ClientGroupBlueprint groupBlueprint) {
		super(parentShell);

		// Make this dialog resizable
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX | SWT.MIN
				| SWT.TITLE | SWT.CLOSE);

		this.groupBlueprint = groupBlueprint;
	}

	/**
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Edit Profile Permissions");

	}

	/**
	 * Creates and places all buttons contained in this dialog
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The final true makes OK the default button, so pressing Enter in the dialog triggers
		// okPressed.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	/**
	 * @see org.eclipse.jface.dialogs.TitleAreaDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// Builds the table first and the description box second. The input is set before the
		// initial check marks, because check and gray state can only be applied to rows that
		// already exist.
		Composite comp = (Composite) super.createDialogArea(parent);

		setTitle("Select Profile Permissions");
		setMessage("Check permissions for the profile shared with the group.  You can also view more information about each permission by selecting it.");

		// GridLayout defaults to one column, so the table sits above the description box. Both
		// grab extra space, so they share the height.
		Composite viewerComposite = new Composite(comp, SWT.NONE);
		viewerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));
		viewerComposite.setLayout(new GridLayout());

		// SWT.SINGLE allows one selected row at a time, which matches updateFormText reading only
		// the first selected element.
		viewer = CheckboxTableViewer.newCheckList(viewerComposite,
				SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL
						| SWT.H_SCROLL);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new RealmCustomizedBlueprintAuthorizedGroupPermissionsLabelProvider());
		viewer.setSorter(new RealmCustomizedBlueprintAuthorizedGroupPermissionsSorter());
		GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getTable().setLayoutData(tableLayoutData);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				updateFormText();

			}

		});
		viewer.addCheckStateListener(new ICheckStateListener() {

			public void checkStateChanged(CheckStateChangedEvent event) {
				updateCheckState(event);

			}

		});

		// Shows the description of the selected row. updateFormText fills it, and it starts empty.
		formText = new FormText(viewerComposite, SWT.BORDER | SWT.WRAP);
		GridData formTextLayoutData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		formText.setLayoutData(formTextLayoutData);

		// Hides EVERYONE_RESHARE and GROUPADMIN_RESHARE. A hidden value has no row, so it cannot
		// be checked here and cannot appear in the OK result, even if the blueprint held it.
		viewer.addFilter(new ViewerFilter() {

			@Override
			public boolean select(Viewer viewer, Object parentElement,
					Object element) {

				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE
						.equals(element))
					return false;

				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE
						.equals(element))
					return false;

				return true;
			}

		});
		// ArrayContentProvider turns the enum's values() array into one row per constant, before
		// the filter and sorter are applied.
		viewer.setInput(RealmCustomizedBlueprintAuthorizedGroupPermissions
				.values());

		setInitialCheckedElements();

		return comp;
	}

	/**
	 * With an empty selection the first element is null. Then no branch matches and the box is
	 * cleared to "".
	 */
	protected void updateFormText() {

		RealmCustomizedBlueprintAuthorizedGroupPermissions permission = (RealmCustomizedBlueprintAuthorizedGroupPermissions) ((IStructuredSelection) viewer
				.getSelection()).getFirstElement();

		// Values with no description of their own, such as the hidden reshare values, leave the
		// box empty.
		String text = "";
		if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT
				.equals(permission)) {
			text = "All group members can make changes to the profile.  This includes adding software, removing software, adding launch arguments, and adding a workspace configuration";
		} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER
				.equals(permission)) {
			text = "All group members own the profile.  This means that all members can manage all aspects of this profile including deleting it.";
		} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT
				.equals(permission)) {
			text = "Group administrators can make changes to the profile.  This includes adding software, removing software, adding launch arguments, and adding a workspace configuration";
		} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER
				.equals(permission)) {
			text = "Group administrators own the profile.  This means that adminsitrators can manage all aspects of this profile including deleting it.";
		}

		// The two false flags make FormText show the string as plain text, without parsing tags or
		// turning URLs into links.
		formText.setText(text, false, false);
	}

	/**
	 * Graying only changes how a row looks. The checked state, which is what okPressed reads, is
	 * set separately by setCheckedElements.
	 */
	private void setInitialCheckedElements() {

		Set<RealmCustomizedBlueprintAuthorizedGroupPermissions> initialPermissions = groupBlueprint
				.getPermissions();
		viewer.setCheckedElements(initialPermissions.toArray());

		// With EVERYONE_OWNER held, every value except EVERYONE_OWNER and the three GROUPADMIN
		// values is grayed, which grays EVERYONE_EDIT among the visible rows.
		if (initialPermissions
				.contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER)) {
			// These elements come straight from the content provider, without the viewer filter,
			// so the loop also reaches the hidden reshare values.
			Object[] elements = ((IStructuredContentProvider) viewer
					.getContentProvider()).getElements(viewer.getInput());
			for (int i = 0; i < elements.length; i++) {
				Object element = elements[i];
				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER
						.equals(element))
					continue;
				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT
						.equals(element))
					continue;
				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER
						.equals(element))
					continue;
				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE
						.equals(element))
					continue;

				viewer.setGrayed(element, true);
			}
		}

		// This check runs after the EVERYONE_OWNER one, so with both owner values held both sets
		// of rows end up grayed. Here GROUPADMIN_EDIT is grayed among the visible rows.
		if (initialPermissions
				.contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER)) {
			Object[] elements = ((IStructuredContentProvider) viewer
					.getContentProvider()).getElements(viewer.getInput());
			for (int i = 0; i < elements.length; i++) {
				Object element = elements[i];

				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER
						.equals(element))
					continue;
				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT
						.equals(element))
					continue;
				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER
						.equals(element))
					continue;
				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE
						.equals(element))
					continue;

				viewer.setGrayed(element, true);
			}

			return;
		}
	}

	/**
	 * Only a toggle of one of the two owner values does anything. Other check changes leave the
	 * gray state as it is.
	 */
	protected void updateCheckState(CheckStateChangedEvent event) {

		Object element = event.getElement();
		if (element instanceof RealmCustomizedBlueprintAuthorizedGroupPermissions) {

			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER
					.equals(element)) {

				Object[] elements = ((IStructuredContentProvider) viewer
						.getContentProvider()).getElements(viewer.getInput());
				for (int i = 0; i < elements.length; i++) {
					Object otherElement = elements[i];
					if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER
							.equals(otherElement))
						continue;
					if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT
							.equals(otherElement))
						continue;
					if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER
							.equals(otherElement))
						continue;
					if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE
							.equals(otherElement))
						continue;

					// Passing the new check state means checking EVERYONE_OWNER grays the rows and
					// unchecking it ungrays them. This can clear gray that was set at open time.
					viewer.setGrayed(otherElement, event.getChecked());
				}

				return;
			}

			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER
					.equals(element)) {

				Object[] elements = ((IStructuredContentProvider) viewer
						.getContentProvider()).getElements(viewer.getInput());
				for (int i = 0; i < elements.length; i++) {
					Object otherElement = elements[i];
					if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER
							.equals(otherElement))
						continue;
					if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT
							.equals(otherElement))
						continue;
					if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER
							.equals(otherElement))
						continue;
					if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE
							.equals(otherElement))
						continue;

					// Mirrors the EVERYONE_OWNER branch for the GROUPADMIN rows. Checking grays
					// GROUPADMIN_EDIT and unchecking ungrays it.
					viewer.setGrayed(otherElement, event.getChecked());
				}

				return;
			}

		}
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#okPressed()
	 */
	@Override
	protected void okPressed() {
		// The checked elements are copied before super.okPressed closes the dialog, because the
		// viewer cannot be queried once its widgets are disposed.
		checkedPermissions = viewer.getCheckedElements();
		super.okPressed();
	}

	/**
	 * @see org.eclipse.jface.dialogs.Dialog#getInitialSize()
	 */
	@Override
	protected Point getInitialSize() {
		// Opening size in pixels, width 500 and height 400. The user can still resize the dialog,
		// because of the style set in the constructor.
		return new Point(500, 400);
	}

	/**
	 * Call only after the dialog returned OK, because checkedPermissions is filled only in
	 * okPressed. A new HashSet is built on each call, so changing it leaves the dialog's array
	 * untouched.
	 */
	public Set<RealmCustomizedBlueprintAuthorizedGroupPermissions> getCheckedPermissions() {
		HashSet<RealmCustomizedBlueprintAuthorizedGroupPermissions> permissions = new HashSet<RealmCustomizedBlueprintAuthorizedGroupPermissions>();
		for (int i = 0; i < checkedPermissions.length; i++) {
			permissions
					.add((RealmCustomizedBlueprintAuthorizedGroupPermissions) checkedPermissions[i]);
		}
		return permissions;
	}

	/**
	 * Maps each permission value to the short row label. Any other element falls back to
	 * LabelProvider.getText, which is the element's toString, or "" for null.
	 */
	private static class RealmCustomizedBlueprintAuthorizedGroupPermissionsLabelProvider
			extends LabelProvider {

		public RealmCustomizedBlueprintAuthorizedGroupPermissionsLabelProvider() {
		}

		@Override
		public String getText(Object element) {
			if (element instanceof RealmCustomizedBlueprintAuthorizedGroupPermissions) {
				RealmCustomizedBlueprintAuthorizedGroupPermissions permission = (RealmCustomizedBlueprintAuthorizedGroupPermissions) element;

				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT
						.equals(permission)) {

					return "All group members can make changes to the profile";

				} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER
						.equals(permission)) {

					return "All group members own the profile";

				} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE
						.equals(permission)) {

					return "All group members can reshare the profile";

				} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT
						.equals(permission)) {

					return "Group administrators can make changes to the profile";

				} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER
						.equals(permission)) {

					return "Group administrators own the profile";

				} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE
						.equals(permission)) {

					return "Group administrators can reshare the profile";

				}
			}

			return super.getText(element);
		}

	}

	/**
	 * Orders rows by a fixed rank: GROUPADMIN rows first (owner, edit, reshare), then EVERYONE
	 * rows in the same order.
	 */
	private static class RealmCustomizedBlueprintAuthorizedGroupPermissionsSorter
			extends ViewerSorter {

		public RealmCustomizedBlueprintAuthorizedGroupPermissionsSorter() {
		}

		@Override
		public int compare(Viewer v, Object e1, Object e2) {
			if (e1 instanceof RealmCustomizedBlueprintAuthorizedGroupPermissions
					&& e2 instanceof RealmCustomizedBlueprintAuthorizedGroupPermissions) {
				RealmCustomizedBlueprintAuthorizedGroupPermissions p1 = (RealmCustomizedBlueprintAuthorizedGroupPermissions) e1;
				RealmCustomizedBlueprintAuthorizedGroupPermissions p2 = (RealmCustomizedBlueprintAuthorizedGroupPermissions) e2;

				int p1Value = getPermissionValue(p1);
				int p2Value = getPermissionValue(p2);

				// The ranks lie between -1 and 6, so subtracting cannot overflow. For example,
				// GROUPADMIN_EDIT (2) against EVERYONE_OWNER (4) gives -2, so the admin row sorts
				// above.
				return p1Value - p2Value;
			}

			// Elements that are not permission values are compared by ViewerSorter's default,
			// which compares their labels.
			return super.compare(v, e1, e2);
		}

		private int getPermissionValue(
				RealmCustomizedBlueprintAuthorizedGroupPermissions permission) {

			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER
					.equals(permission))
				return 1;
			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT
					.equals(permission))
				return 2;
			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE
					.equals(permission))
				return 3;
			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER
					.equals(permission))
				return 4;
			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT
					.equals(permission))
				return 5;
			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE
					.equals(permission))
				return 6;

			// A value not listed here gets -1 and sorts above every ranked row.
			return -1;
		}

	}
}
