/*
 * Shows a JFace dialog where the user picks which profile permissions a group holds, seeded from
 * either a RealmCustomizedBlueprintAuthorizedGroup or a SharedWithGroup. createDialogArea fills a
 * checkbox table with the permission enum values, hiding the two reshare values and ordering rows
 * by a fixed rank, then checks the group's current permissions. Checking or unchecking an owner
 * permission grays or ungrays the rows it covers, and selecting a row shows a longer description
 * below the table. When OK is pressed the checked rows are stored, and the caller reads them
 * through getCheckedPermissions after the dialog closes.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;
import com.privavik.pulse2.tools.explorer.ui.model.SharedWithGroup;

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

public class EditRealmCustomizedBlueprintAuthorizedGroupPermissionsDialog extends TitleAreaDialog {
	/**
	 * Set only by the first constructor; stays null when the dialog is built from a
	 * SharedWithGroup.
	 */
	private RealmCustomizedBlueprintAuthorizedGroup authorizedGroup;

	/**
	 * Set only by the second constructor; exactly one of this and authorizedGroup is non-null for
	 * a given dialog.
	 */
	private SharedWithGroup group;

	private CheckboxTableViewer viewer;

	private FormText formText;

	/**
	 * Filled in okPressed; remains null if the dialog is cancelled or closed another way.
	 */
	private Object[] checkedPermissions;

	public EditRealmCustomizedBlueprintAuthorizedGroupPermissionsDialog(Shell parentShell, RealmCustomizedBlueprintAuthorizedGroup authorizedGroup) {
		super(parentShell);
		// SHELL_TRIM adds a title bar with close, minimize, maximize and resize to the default
		// dialog style.
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
		this.authorizedGroup = authorizedGroup;
		
	}
	
	public EditRealmCustomizedBlueprintAuthorizedGroupPermissionsDialog(Shell parentShell, SharedWithGroup group) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
		this.group = group;
		
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);	
		newShell.setText("Edit Profile Permissions");
	}

	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite)super.createDialogArea(parent);
		
		setTitle("Select Profile Permissions");
		setMessage("Check permissions for the profile shared with the group.  You can also view more information about each permission by selecting it.");
		
		Composite composite = new Composite(container, SWT.NONE);
		GridData gd_composite = new GridData(SWT.FILL, SWT.FILL, true, true);
		composite.setLayoutData(gd_composite);
		composite.setLayout(new GridLayout());
		
		// SWT.SINGLE keeps the selection to one row, which matches updateFormText reading only the
		// first selected element.
		viewer = CheckboxTableViewer.newCheckList(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new RealmCustomizedBlueprintAuthorizedGroupPermissionsLabelProvider());
		viewer.setSorter(new RealmCustomizedBlueprintAuthorizedGroupPermissionsSorter());
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		viewer.getTable().setLayoutData(gridData);
		
		// Any selection change, including one to an empty selection, rebuilds the description
		// text.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateFormText();
			}
		});
		
		// Check changes go to updateCheckState so owner rows can gray or ungray the rows they
		// imply.
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateCheckState(event);			 
			}
		});
		
		formText = new FormText(composite, SWT.WRAP | SWT.BORDER);
		formText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		
		// The reshare permissions are hidden, not removed: they stay in the input array, so
		// getElements in the graying loops still returns them.
		viewer.addFilter(new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				return !(RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE.equals(element) || 
						RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE.equals(element));
			}
		});
		
		// The whole values() array is the input; the filter and sorter above decide which rows
		// appear and in what order.
		viewer.setInput(RealmCustomizedBlueprintAuthorizedGroupPermissions.values());
		
		// Must run after setInput, because checking and graying act on items the viewer has
		// already created for the input.
		setInitialCheckedElements();
		
		return container;
	}
	
	/**
	 * With an empty selection getFirstElement returns null; none of the branches match, so the
	 * empty string clears the description.
	 */
	protected void updateFormText() {
		RealmCustomizedBlueprintAuthorizedGroupPermissions permission = (RealmCustomizedBlueprintAuthorizedGroupPermissions)((IStructuredSelection)viewer.getSelection()).getFirstElement();
													
		String text = "";
		if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT.equals(permission)) {
			text = "All group members can make changes to the profile.  This includes adding software, removing software, adding launch arguments, and adding a workspace configuration";
		} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER.equals(permission)) {
			text = "All group members own the profile.  This means that all members can manage all aspects of this profile including deleting it.";
		} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT.equals(permission)) {
			text = "Group administrators can make changes to the profile.  This includes adding software, removing software, adding launch arguments, and adding a workspace configuration";
		} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER.equals(permission)) {
			text = "Group administrators own the profile.  This means that adminsitrators can manage all aspects of this profile including deleting it.";
		}
		
		// The two false arguments turn off tag parsing and URL expansion, so the string is shown
		// as literal text.
		formText.setText(text, false, false);
	}
	
	private void setInitialCheckedElements() {
		// Both checks run, but since each constructor sets only one of the two fields, at most one
		// branch does any work.
		if (authorizedGroup != null) {
			setInitialCheckedElementsForAuthorizedGroup();
		}
		
		if (group != null) {
			setInitialCheckedElementsForSharedWithGroup();
		}
	}
	
	private void setInitialCheckedElementsForAuthorizedGroup() {
		// This EnumSet comes from the model package, not java.util; its toArray result is passed
		// straight to the viewer as the checked elements.
		EnumSet permissions = authorizedGroup.getPermissions();
		viewer.setCheckedElements(permissions.toArray());
		
		// When the group already holds EVERYONE_OWNER, every other row is grayed except
		// EVERYONE_OWNER itself and the GROUPADMIN rows. For example, EVERYONE_EDIT is grayed but
		// GROUPADMIN_EDIT is not.
		if (permissions.contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER)) {
			Object[] elements = ((IStructuredContentProvider)viewer.getContentProvider()).getElements(viewer.getInput());
			for (int i = 0; i < elements.length; i++) {
	 			Object element = elements[i];
	 			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER.equals(element) ||
						RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT.equals(element) ||
								RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER.equals(element) ||
										RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE.equals(element)) {
					continue;
				}
	 			// Graying only changes how the row looks; its checked state stays as
	 			// setCheckedElements left it.
	 			viewer.setGrayed(element, true);
			}		
		}
		
		// When GROUPADMIN_OWNER is held, the loop skips that row and every EVERYONE row, so among
		// the shown rows only GROUPADMIN_EDIT is grayed.
		if (permissions.contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER)) {
			Object[] elements = ((IStructuredContentProvider)viewer.getContentProvider()).getElements(viewer.getInput());
			for (int i = 0; i < elements.length; i++) {
	 			Object element = elements[i];
	 			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER.equals(element)) {
	 				continue;
				} 
	 			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT.equals(element) ||
	 					RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER.equals(element) ||
	 					RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE.equals(element)) {
	 				continue;
	 			}
	 			viewer.setGrayed(element, true);
			}			
		}
	}
	
	/**
	 * Same seeding as for the authorized group, but the permissions come from a Set on the
	 * SharedWithGroup.
	 */
	private void setInitialCheckedElementsForSharedWithGroup() {
		Set permissions = group.getPermissions();
		viewer.setCheckedElements(permissions.toArray());
		
		if (permissions.contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER)) {
			Object[] elements = ((IStructuredContentProvider)viewer.getContentProvider()).getElements(viewer.getInput());
			for (int i = 0; i < elements.length; i++) {
	 			Object element = elements[i];
	 			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER.equals(element) ||
						RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT.equals(element) ||
								RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER.equals(element) ||
										RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE.equals(element)) {
					continue;
				}
	 			viewer.setGrayed(element, true);
			}		
		}
		
		if (permissions.contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER)) {
			Object[] elements = ((IStructuredContentProvider)viewer.getContentProvider()).getElements(viewer.getInput());
			for (int i = 0; i < elements.length; i++) {
	 			Object element = elements[i];
	 			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER.equals(element)) {
	 				continue;
				} 
	 			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT.equals(element) ||
	 					RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER.equals(element) ||
	 					RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE.equals(element)) {
	 				continue;
	 			}
	 			viewer.setGrayed(element, true);
			}			
		}
	}
	
	/**
	 * Runs the same graying as initial seeding, but uses the new check state, so unchecking an
	 * owner row ungrays the rows it had grayed. Checking any other permission leaves graying
	 * unchanged.
	 */
	protected void updateCheckState(CheckStateChangedEvent event) {
		Object permission = event.getElement();
		if (permission instanceof RealmCustomizedBlueprintAuthorizedGroupPermissions) {
			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER.equals(permission)) {
				Object[] elements = ((IStructuredContentProvider)viewer.getContentProvider()).getElements(viewer.getInput());
				for (int i = 0; i < elements.length; i++) {
		 			Object element = elements[i];
		 			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER.equals(element) ||
		 					RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT.equals(element) ||
		 							RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER.equals(element) ||
		 									RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE.equals(element)) {
						continue;
					}
		 			// For example, checking EVERYONE_OWNER grays EVERYONE_EDIT, and unchecking it
		 			// again ungrays it.
		 			viewer.setGrayed(element, event.getChecked());
				}
			} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER.equals(permission)) {
				Object[] elements = ((IStructuredContentProvider)viewer.getContentProvider()).getElements(viewer.getInput());
				for (int i = 0; i < elements.length; i++) {
		 			Object element = elements[i];
		 			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER.equals(element)) {
		 				continue;
					} 
		 			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT.equals(element) ||
		 					RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER.equals(element) ||
		 					RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE.equals(element)) {
		 				continue;
		 			}
		 			viewer.setGrayed(element, event.getChecked());
				}
			}
		}
	} 
	
	protected void okPressed() {
		// Read before super.okPressed, because that call closes the dialog and disposes the table
		// the viewer reads from.
		checkedPermissions = viewer.getCheckedElements();
		super.okPressed();
	}
	
	/**
	 * Fixed starting size of 500 by 400 pixels; SHELL_TRIM still lets the user resize it.
	 */
	protected Point getInitialSize() {
		return new Point(500, 400);
	}
	
	/**
	 * Returns the checked rows as plain Objects, or null if OK was never pressed. Grayed rows are
	 * included only if they are also checked.
	 */
	public Object[] getCheckedPermissions() {
		return checkedPermissions;
	}
	
	/**
	 * Gives each of the six known permissions a short sentence; any other element falls back to
	 * LabelProvider's default text.
	 */
	private static class RealmCustomizedBlueprintAuthorizedGroupPermissionsLabelProvider extends LabelProvider {
		public RealmCustomizedBlueprintAuthorizedGroupPermissionsLabelProvider() {
			
		}
		
		public String getText(Object element) {
			if (element instanceof RealmCustomizedBlueprintAuthorizedGroupPermissions) {
				RealmCustomizedBlueprintAuthorizedGroupPermissions permission = (RealmCustomizedBlueprintAuthorizedGroupPermissions)element;
				if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT.equals(permission)) {
					return "All group members can make changes to the profile";
				} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER.equals(permission)) {
					return "All group members own the profile";
				} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE.equals(permission)) {
					return "All group members can reshare the profile";
				} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT.equals(permission)) {
					return "Group administrators can make changes to the profile";
				} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER.equals(permission)) {
					return "Group administrators own the profile";
				} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE.equals(permission)) {
					return "Group administrators can reshare the profile";
				}
			}
		
			return super.getText(element);
		}
	}
	
	private static class RealmCustomizedBlueprintAuthorizedGroupPermissionsSorter extends ViewerSorter {
		public RealmCustomizedBlueprintAuthorizedGroupPermissionsSorter() {
			
		}
		
		/**
		 * Sorting is by the rank from getPermissionValue. For example, GROUPADMIN_OWNER (1)
		 * against EVERYONE_EDIT (5) gives 1 - 5 = -4, so the group administrator rows come before
		 * the everyone rows. The ranks are small, so the subtraction cannot overflow.
		 */
		public int compare(Viewer viewer, Object e1, Object e2) {
			if (e1 instanceof RealmCustomizedBlueprintAuthorizedGroupPermissions && e2 instanceof RealmCustomizedBlueprintAuthorizedGroupPermissions) {
				RealmCustomizedBlueprintAuthorizedGroupPermissions p1 = (RealmCustomizedBlueprintAuthorizedGroupPermissions)e1;
				RealmCustomizedBlueprintAuthorizedGroupPermissions p2 = (RealmCustomizedBlueprintAuthorizedGroupPermissions)e2;
				
				return getPermissionValue(p1) - getPermissionValue(p2);
			}
			
			// When either element is not a permission, the superclass comparison is used instead
			// of the rank.
			return super.compare(viewer, e1, e2);
		}
		
		private int getPermissionValue(RealmCustomizedBlueprintAuthorizedGroupPermissions permission) {
			if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER.equals(permission)) {
				return 1;
			} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT.equals(permission)) {
				return 2;
			} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_RESHARE.equals(permission)) {
				return 3;
			} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER.equals(permission)) {
				return 4;
			} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT.equals(permission)) {
				return 5;
			} else if (RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_RESHARE.equals(permission)) {
				return 6;
			}
			
			// An unranked permission gets -1, which sorts it before every ranked one.
			return -1;
		}
	}
}
