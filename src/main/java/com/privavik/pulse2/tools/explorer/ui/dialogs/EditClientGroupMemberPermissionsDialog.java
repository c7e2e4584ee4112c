/*
 * Lets the user edit one group member's permissions in a modal dialog. Every
 * RealmGroupMemberPermissions value except PENDING appears as a checkbox row, pre-checked from the
 * member's current set. Selecting a row shows a longer description under the table. Checking or
 * unchecking ADMIN grays or ungrays every other visible row, as happens at open time when the
 * member already holds ADMIN. On OK the checked rows are copied out before the widgets close, and
 * the caller reads them through getCheckedPermissions.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.common.provisioning.user.ClientGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;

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

public class EditClientGroupMemberPermissionsDialog extends TitleAreaDialog {

	/**
	 * Read only in setInitialCheckedElements, for the starting check marks. The dialog does not
	 * modify the member.
	 */
	private ClientGroupMember groupMember;
	private CheckboxTableViewer viewer;
	private FormText formText;
	/**
	 * Stays null until okPressed runs, so it is set only when the dialog closes through OK.
	 */
	private Object[] checkedPermissions;

	public EditClientGroupMemberPermissionsDialog(Shell parentShell,
			ClientGroupMember groupMember) {
		super(parentShell);

		// Make this dialog resizable
		setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX | SWT.MIN
				| SWT.TITLE | SWT.CLOSE);

		this.groupMember = groupMember;
	}

	/**
	 * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Edit User Permissions");

	}

	/**
	 * Creates and places all buttons contained in this dialog
	 * 
	 * @param parent
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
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
		Composite comp = (Composite) super.createDialogArea(parent);

		setTitle("Select User Permissions");
		setMessage("Check permissions for the group member.  You can also view more information about each permission by selecting it.");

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
		viewer.setLabelProvider(new RealmGroupMemberPermissionsLabelProvider());
		viewer.setSorter(new RealmGroupMemberPermissionsSorter());
		// The filter is installed before setInput, so PENDING never gets a row. A value without a
		// row cannot be checked, so PENDING never reaches the OK result.
		viewer.addFilter(new RealmGroupMemberPermissionsFilter());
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

		formText = new FormText(viewerComposite, SWT.BORDER | SWT.WRAP);
		GridData formTextLayoutData = new GridData(SWT.FILL, SWT.FILL, true,
				true);
		formText.setLayoutData(formTextLayoutData);

		// setInitialCheckedElements must run after this line, because check and gray state apply
		// only to rows that already exist.
		viewer.setInput(RealmGroupMemberPermissions.values());

		setInitialCheckedElements();

		return comp;
	}

	/**
	 * An empty selection yields null, so no branch matches and the description box is cleared to
	 * "". The two false flags below show the text plain, without tags or links.
	 */
	protected void updateFormText() {

		RealmGroupMemberPermissions permission = (RealmGroupMemberPermissions) ((IStructuredSelection) viewer
				.getSelection()).getFirstElement();

		String text = "";
		if (RealmGroupMemberPermissions.ADDMEMBERS.equals(permission)) {
			text = "Allows the group member to add new members to the group.";
		} else if (RealmGroupMemberPermissions.ADMIN.equals(permission)) {
			text = "The group member is a group administrator.  They will be able to perform all actions in the group including setting permissions for all other members.";
		} else if (RealmGroupMemberPermissions.DELETEMEMBERS.equals(permission)) {
			text = "Allows the group member to remove members from the group.  This can include group administrators.";
		} else if (RealmGroupMemberPermissions.SHAREBLUEPRINTS
				.equals(permission)) {
			text = "Allows the group member to share profiles with the group.  They will also be able to remove profiles they have previously shared.";
		} else if (RealmGroupMemberPermissions.VIEWBLUEPRINTS
				.equals(permission)) {
			text = "Allows the group member to see all profiles shared with the group.";
		} else if (RealmGroupMemberPermissions.VIEWMEMBERS.equals(permission)) {
			text = "Allows the group member to see all members of the group.";
		}

		formText.setText(text, false, false);
	}

	/**
	 * Graying only changes how a row looks. The checked state that okPressed reads is set
	 * separately by setCheckedElements.
	 */
	private void setInitialCheckedElements() {

		Set<RealmGroupMemberPermissions> initialPermissions = groupMember
				.getPermissions();
		viewer.setCheckedElements(initialPermissions.toArray());

		if (initialPermissions.contains(RealmGroupMemberPermissions.ADMIN)) {
			Object[] elements = ((IStructuredContentProvider) viewer
					.getContentProvider()).getElements(viewer.getInput());

			// The content provider returns every enum value, so the viewer's own filters are run
			// over the array by hand. That way PENDING, which has no row, is skipped. The parent
			// argument is unused by RealmGroupMemberPermissionsFilter.
			ViewerFilter[] filters = viewer.getFilters();
			for (int i = 0; i < filters.length; i++) {
				elements = filters[i].filter(viewer, elements, elements);
			}

			for (int i = 0; i < elements.length; i++) {
				Object element = elements[i];
				if (RealmGroupMemberPermissions.ADMIN.equals(element))
					continue;

				// For example, with ADMIN held, all five other visible rows (the view, add, remove
				// and profile rows) are grayed, and ADMIN stays normal.
				viewer.setGrayed(element, true);
			}

			return;
		}

	}

	/**
	 * Only a toggle of ADMIN does anything. Other check changes leave the gray state as it is.
	 */
	protected void updateCheckState(CheckStateChangedEvent event) {

		Object element = event.getElement();
		if (element instanceof RealmGroupMemberPermissions) {

			if (RealmGroupMemberPermissions.ADMIN.equals(element)) {

				Object[] elements = ((IStructuredContentProvider) viewer
						.getContentProvider()).getElements(viewer.getInput());
				ViewerFilter[] filters = viewer.getFilters();
				for (int i = 0; i < filters.length; i++) {
					elements = filters[i].filter(viewer, elements, elements);
				}

				for (int i = 0; i < elements.length; i++) {
					Object otherElement = elements[i];
					if (RealmGroupMemberPermissions.ADMIN.equals(otherElement))
						continue;

					// The new check state is passed through, so checking ADMIN grays the other
					// rows and unchecking ungrays them.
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
		return new Point(400, 400);
	}

	/**
	 * Call only after the dialog returned OK, because checkedPermissions is filled only in
	 * okPressed. A fresh HashSet is returned on each call.
	 */
	public Set<RealmGroupMemberPermissions> getCheckedPermissions() {
		HashSet<RealmGroupMemberPermissions> permissions = new HashSet<RealmGroupMemberPermissions>();
		for (int i = 0; i < checkedPermissions.length; i++) {
			permissions.add((RealmGroupMemberPermissions) checkedPermissions[i]);
		}
		return permissions;
	}

	/**
	 * Maps each visible permission value to its row label. PENDING and non-permission elements
	 * fall back to LabelProvider.getText.
	 */
	private static class RealmGroupMemberPermissionsLabelProvider extends
			LabelProvider {

		public RealmGroupMemberPermissionsLabelProvider() {
		}

		@Override
		public String getText(Object element) {
			if (element instanceof RealmGroupMemberPermissions) {
				RealmGroupMemberPermissions permission = (RealmGroupMemberPermissions) element;

				if (RealmGroupMemberPermissions.ADDMEMBERS.equals(permission)) {

					return "Add users to group";

				} else if (RealmGroupMemberPermissions.ADMIN
						.equals(permission)) {

					return "Group administrator";

				} else if (RealmGroupMemberPermissions.DELETEMEMBERS
						.equals(permission)) {

					return "Remove users from group";

				} else if (RealmGroupMemberPermissions.SHAREBLUEPRINTS
						.equals(permission)) {

					return "Share and stop sharing profiles with the group";

				} else if (RealmGroupMemberPermissions.VIEWBLUEPRINTS
						.equals(permission)) {

					return "View all profiles shared with group";

				} else if (RealmGroupMemberPermissions.VIEWMEMBERS
						.equals(permission)) {

					return "View all members of the group";

				}
			}

			return super.getText(element);
		}

	}

	/**
	 * Ranks ADMIN first, then the member rows (view, add, remove), then the profile rows (view,
	 * share).
	 */
	private static class RealmGroupMemberPermissionsSorter extends ViewerSorter {

		public RealmGroupMemberPermissionsSorter() {
		}

		@Override
		public int compare(Viewer v, Object e1, Object e2) {
			if (e1 instanceof RealmGroupMemberPermissions
					&& e2 instanceof RealmGroupMemberPermissions) {
				RealmGroupMemberPermissions p1 = (RealmGroupMemberPermissions) e1;
				RealmGroupMemberPermissions p2 = (RealmGroupMemberPermissions) e2;

				int p1Value = getPermissionValue(p1);
				int p2Value = getPermissionValue(p2);

				// The ranks lie between -1 and 6, so subtracting cannot overflow. For example,
				// ADDMEMBERS (3) against VIEWBLUEPRINTS (5) gives -2, so adding members sorts
				// above.
				return p1Value - p2Value;
			}

			return super.compare(v, e1, e2);
		}

		private int getPermissionValue(RealmGroupMemberPermissions permission) {
			if (RealmGroupMemberPermissions.ADMIN.equals(permission))
				return 1;
			if (RealmGroupMemberPermissions.VIEWMEMBERS.equals(permission))
				return 2;
			if (RealmGroupMemberPermissions.ADDMEMBERS.equals(permission))
				return 3;
			if (RealmGroupMemberPermissions.DELETEMEMBERS.equals(permission))
				return 4;
			if (RealmGroupMemberPermissions.VIEWBLUEPRINTS.equals(permission))
				return 5;
			if (RealmGroupMemberPermissions.SHAREBLUEPRINTS.equals(permission))
				return 6;

			// Unranked values, PENDING among them, get -1 and would sort first. The filter hides
			// PENDING anyway.
			return -1;
		}

	}

	/**
	 * Keeps every RealmGroupMemberPermissions value except PENDING. Any element of another type is
	 * rejected.
	 */
	private static class RealmGroupMemberPermissionsFilter extends ViewerFilter {

		public RealmGroupMemberPermissionsFilter() {
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {

			if (element instanceof RealmGroupMemberPermissions)
				return !((RealmGroupMemberPermissions) element)
						.equals(RealmGroupMemberPermissions.PENDING);

			return false;
		}
	}
}
