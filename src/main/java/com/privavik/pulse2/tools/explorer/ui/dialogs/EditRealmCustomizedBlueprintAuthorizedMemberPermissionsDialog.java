/*
 * Shows a checkable list of profile permissions for one shared-with member, starts with that
 * member's current permissions checked, and on OK stores whatever is checked so the caller can
 * read it through getCheckedPermissions. The list is filled from every value of
 * RealmCustomizedBlueprintAuthorizedMemberPermissions, with RESHARE filtered out of view, ordered
 * OWNER before EDIT by the sorter and labeled by the label provider. Selecting a row fills the
 * text area under the list with a longer description, and checking or unchecking OWNER grays or
 * ungrays every other row. The member is only read here; the result goes back as an array and is
 * not written into the member.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMemberPermissions;
import com.privavik.pulse2.tools.explorer.ui.model.SharedWithMember;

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

public class EditRealmCustomizedBlueprintAuthorizedMemberPermissionsDialog extends TitleAreaDialog {

    /**
     * Source of the initially checked permissions; it is read only in setInitialCheckedElements
     * while the dialog area is built.
     */
    private SharedWithMember member;
    /**
     * Created in createDialogArea, so updateFormText, updateCheckState and okPressed may only run
     * after the dialog has been created.
     */
    private CheckboxTableViewer viewer;
    private FormText formText;
    /**
     * Stays null until OK is pressed, so it is still null after Cancel or closing the window.
     */
    private Object[] checkedPermissions;

    public EditRealmCustomizedBlueprintAuthorizedMemberPermissionsDialog(Shell parentShell, SharedWithMember member) {
        super(parentShell);
        // Adds title, close, minimize, maximize and resize to the default style so the list and
        // description can be enlarged.
        setShellStyle(getShellStyle() | SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
        this.member = member;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Edit Profile Permissions");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button and CANCEL is not, so Enter confirms the dialog.
        createButton(parent, OK, IDialogConstants.OK_LABEL, true);
        createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);

        setTitle("Select Profile Permissions");
        setMessage("Check permissions for the profile shared with the group.  You can also view more information about each permission by selecting it.");

        Composite comp = new Composite(composite, SWT.NONE);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        comp.setLayout(new GridLayout());

        // SWT.SINGLE allows at most one selected row, which matches updateFormText reading only
        // the first selected element.
        viewer = CheckboxTableViewer.newCheckList(comp, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);

        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new RealmCustomizedBlueprintAuthorizedMemberPermissionsLabelProvider());
        viewer.setSorter(new RealmCustomizedBlueprintAuthorizedMemberPermissionsSorter());

        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        viewer.getTable().setLayoutData(data);

        // Every selection change rewrites the description text, including when the selection
        // becomes empty.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                updateFormText();
            }
        });

        // Check changes are routed to updateCheckState, which only reacts to the OWNER row.
        viewer.addCheckStateListener(new ICheckStateListener(){

			@Override
			public void checkStateChanged(final CheckStateChangedEvent event) {
				updateCheckState(event);
			}
        	
        });
        
        formText = new FormText(comp, SWT.WRAP | SWT.BORDER);

        data = new GridData(SWT.FILL, SWT.FILL, true, true);
        formText.setLayoutData(data);

        // do not show RESHARE option
        viewer.addFilter(new ViewerFilter() {
            
            @Override
            public boolean select(Viewer viewer, Object parentElement, Object element) {
                // The filter only hides the row; RESHARE stays in the input array, so the content
                // provider still returns it in setInitialCheckedElements and updateCheckState.
                return !RealmCustomizedBlueprintAuthorizedMemberPermissions.RESHARE.equals(element);
            }
        });
        
        // The input has to be set before setInitialCheckedElements runs, because checking and
        // graying apply only to elements the viewer already holds.
        viewer.setInput(RealmCustomizedBlueprintAuthorizedMemberPermissions.values());

        setInitialCheckedElements();
        
        return composite;
    }

    protected void updateFormText() {
        // With nothing selected getFirstElement returns null, which matches neither branch, so the
        // text area is cleared to an empty string.
        IStructuredSelection selection = (IStructuredSelection) viewer.getSelection();
        RealmCustomizedBlueprintAuthorizedMemberPermissions permission = (RealmCustomizedBlueprintAuthorizedMemberPermissions) selection.getFirstElement();

        String text = "";
        if (RealmCustomizedBlueprintAuthorizedMemberPermissions.EDIT.equals(permission)) {
            text = "The user can make changes to the profile.  "
                + "This includes adding software, removing software, adding launch arguments, and adding a workspace configuration";
        } else if (RealmCustomizedBlueprintAuthorizedMemberPermissions.OWNER.equals(permission)) {
            text = "The user owns the profile.  This means that the user can manage all aspects of this profile including deleting it.";
        }
        
        // Both flags false makes FormText show the text as plain text, with no tag parsing and no
        // URL expansion.
        formText.setText(text, false, false);
    }

    private void setInitialCheckedElements() {
        Set<RealmCustomizedBlueprintAuthorizedMemberPermissions> existingPermissions = member.getPermissions();
        // The member's set is turned into an array; elements it holds that the viewer does not
        // show are not displayed as checked.
        viewer.setCheckedElements(existingPermissions.toArray());
        
        //if owner is checked, mark the others as grayed
        if (existingPermissions.contains(RealmCustomizedBlueprintAuthorizedMemberPermissions.OWNER)) {
			// The content provider hands back the whole input array, so every enum value except
			// OWNER is grayed, including the filtered RESHARE.
			IStructuredContentProvider contentProvider = (IStructuredContentProvider)viewer.getContentProvider();
			Object[] elements = contentProvider.getElements(viewer.getInput());
			
			for (int i = 0; i < elements.length; i++) {
				Object element = elements[i];
				if (!RealmCustomizedBlueprintAuthorizedMemberPermissions.OWNER.equals(element)) {
					// Graying only changes how the checkbox looks; each row keeps its checked
					// state, and getCheckedElements still reports it.
					viewer.setGrayed(element, true);
				}
			}        	
        }
    }

    protected void updateCheckState(final CheckStateChangedEvent event) {
    	Object element = event.getElement();
		if (element instanceof RealmCustomizedBlueprintAuthorizedMemberPermissions) {
			RealmCustomizedBlueprintAuthorizedMemberPermissions permission = (RealmCustomizedBlueprintAuthorizedMemberPermissions)element;
			// Only an OWNER change touches other rows: checking OWNER makes event.getChecked()
			// true and grays EDIT, unchecking it ungrays EDIT, and toggling EDIT alone changes
			// nothing else.
			if (RealmCustomizedBlueprintAuthorizedMemberPermissions.OWNER.equals(permission)) {
				IStructuredContentProvider contentProvider = (IStructuredContentProvider)viewer.getContentProvider();
				Object[] elements = contentProvider.getElements(viewer.getInput());
				for (int i = 0; i < elements.length; i++) {
					Object oneElement = elements[i];
					if (!RealmCustomizedBlueprintAuthorizedMemberPermissions.OWNER.equals(oneElement)) {
						viewer.setGrayed(oneElement, event.getChecked());
					}
				}
			}
		}
	}

	@Override
    protected void okPressed() {
        // Checked elements must be read before super.okPressed closes the dialog and disposes the
        // table, after which the viewer can no longer be asked.
        checkedPermissions = viewer.getCheckedElements();
        super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
        // A fixed size of 500 by 400 pixels, whatever the content needs.
        return new Point(500, 400);
    }
    
    /**
     * @return the permissions that were checked when OK was pressed
     */
    public Object[] getCheckedPermissions() {
    	// Null unless the dialog was closed with OK.
    	return checkedPermissions;
    }

    /**
     * Gives a fixed sentence for EDIT, OWNER and RESHARE; any other element falls back to the
     * LabelProvider default text.
     */
    private static class RealmCustomizedBlueprintAuthorizedMemberPermissionsLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof RealmCustomizedBlueprintAuthorizedMemberPermissions) {
                RealmCustomizedBlueprintAuthorizedMemberPermissions permission = (RealmCustomizedBlueprintAuthorizedMemberPermissions) element;
                if (RealmCustomizedBlueprintAuthorizedMemberPermissions.EDIT.equals(permission)) {
                    return "The user can make changes to the profile";
                } else if (RealmCustomizedBlueprintAuthorizedMemberPermissions.OWNER.equals(permission)) {
                    return "The user owns the profile";
                } else if (RealmCustomizedBlueprintAuthorizedMemberPermissions.RESHARE.equals(permission)) {
                    return "The user can reshare the profile";
                }
            }
            return super.getText(element);
        }

    }

    /**
     * Orders permissions by fixed ranks instead of by their label text.
     */
    private static class RealmCustomizedBlueprintAuthorizedMemberPermissionsSorter extends ViewerSorter {

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {
            if (e1 instanceof RealmCustomizedBlueprintAuthorizedMemberPermissions && e2 instanceof RealmCustomizedBlueprintAuthorizedMemberPermissions) {
                RealmCustomizedBlueprintAuthorizedMemberPermissions permission1 = (RealmCustomizedBlueprintAuthorizedMemberPermissions) e1;
                RealmCustomizedBlueprintAuthorizedMemberPermissions permission2 = (RealmCustomizedBlueprintAuthorizedMemberPermissions) e2;
                // Subtraction is negative when permission1 ranks first; OWNER against EDIT gives 1
                // - 2 = -1, so OWNER is listed above EDIT, and the ranks are too small to
                // overflow.
                return getPermissionValue(permission1) - getPermissionValue(permission2);
            }
            // Pairs that are not both permissions use the ViewerSorter default comparison of their
            // labels.
            return super.compare(viewer, e1, e2);
        }

        private int getPermissionValue(RealmCustomizedBlueprintAuthorizedMemberPermissions permission) {
            if (RealmCustomizedBlueprintAuthorizedMemberPermissions.OWNER.equals(permission)) {
                return 1;
            } else if (RealmCustomizedBlueprintAuthorizedMemberPermissions.EDIT.equals(permission)) {
                return 2;
            } else if (RealmCustomizedBlueprintAuthorizedMemberPermissions.RESHARE.equals(permission)) {
                return 3;
            }

            // A value not named above ranks -1 and so sorts ahead of OWNER.
            return -1;
        }
    }

}
