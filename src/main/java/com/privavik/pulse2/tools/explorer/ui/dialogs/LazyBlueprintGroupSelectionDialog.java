/*
 * Offers a read-only combo of blueprint groups and reports the one the user confirmed.
 * createDialogArea wires the combo to group-specific content, label and comparator providers. A
 * special "add group" entry opens a nested dialog, creates the group and selects it. buttonPressed
 * copies the combo selection into currentSelection before the dialog closes, and getSelectedGroup
 * reads only that copy. Callers should therefore call getSelectedGroup after open returns.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse.client.common.collab.ui.dialogs.NewLazyBlueprintGroupDialog;
import com.privavik.pulse.client.common.collab.ui.topic.namesdesc.LazyBlueprintGroupContentProvider;
import com.privavik.pulse.client.common.collab.ui.topic.namesdesc.LazyBlueprintGroupLabelProvider;
import com.privavik.pulse.client.common.collab.ui.topic.namesdesc.LazyBlueprintViewerComparator;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog to select a blueprint group ({@link LazyBlueprintGroup}).
 */
public class LazyBlueprintGroupSelectionDialog extends Dialog {

    /**
     * This is the monitor passed by the caller. It becomes the combo's final input.
     */
    private final LazyBlueprintsMonitor monitor;

    /**
     * The combo for selecting a blueprint group.
     */
    protected ComboViewer groupComboViewer;

    /**
     * This holds the selection captured when OK is pressed. It is null after Cancel or before any
     * button press.
     */
    private IStructuredSelection currentSelection;

    /**
     * Default blueprint group selection dialog
     * 
     * @param parent shell to create the dialog under
     * @param groupsMonitor the monitor used as the combo input
     */
    public LazyBlueprintGroupSelectionDialog(Shell parent,
            LazyBlueprintsMonitor groupsMonitor) {
        super(parent);
        this.monitor = groupsMonitor;
    }

    /**
     * The selection must be read before the superclass handles the button, because that handling
     * closes the dialog and disposes the combo.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        // In JFace the OK button id and the OK return code are both zero, so this comparison
        // matches the OK button.
        if (buttonId == OK) {
            currentSelection = (IStructuredSelection) groupComboViewer
                    .getSelection();
        } else {
            // Any other button clears the captured selection, so getSelectedGroup returns null
            // after a cancel.
            currentSelection = null;
        }
        super.buttonPressed(buttonId);
    }

    /**
     * @see org.eclipse.jface.window.Window#configureShell
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText("Select Profile Category"); //$NON-NLS-1$
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // create OK and Cancel buttons by default
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
                true);
        createButton(parent, IDialogConstants.CANCEL_ID,
                IDialogConstants.CANCEL_LABEL, false);
    }

    /**
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        Label label = new Label(composite, SWT.WRAP);
        label.setText("Select a profile category"); //$NON-NLS-1$
        GridData data = new GridData(GridData.GRAB_HORIZONTAL
                | GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_CENTER);
        // The width hint is a minimum message-area width converted from dialog units to pixels. It
        // gives the wrapping label a stable width.
        data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
        label.setLayoutData(data);
        label.setFont(parent.getFont());

        // group selection combo
        groupComboViewer = new ComboViewer(composite, SWT.READ_ONLY
                | SWT.DROP_DOWN);
        groupComboViewer.setContentProvider(new LazyBlueprintGroupContentProvider());
        groupComboViewer.setLabelProvider(new LazyBlueprintGroupLabelProvider());
        groupComboViewer.setComparator(new LazyBlueprintViewerComparator());
        // A later setInput call with the constructor's monitor replaces this input, so the combo
        // ends up showing that monitor's groups.
        groupComboViewer.setInput(ModelServices.getInstance().getBlueprintsMonitor());
        groupComboViewer.getCombo().setLayoutData(
                new GridData(SWT.FILL, SWT.TOP, true, false));
        groupComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // getFirstElement returns null for an empty selection, so that case falls through
                // without action.
                Object selectedGroup = ((IStructuredSelection)groupComboViewer.getSelection()).getFirstElement();
                if (selectedGroup == LazyBlueprintGroupContentProvider.ADD_GROUP) {
                    // The nested dialog is posted to run after the current selection event
                    // finishes, rather than blocking inside the listener.
                    groupComboViewer.getControl().getDisplay().asyncExec( new Runnable() {
                        @Override
                        public void run() {
                            Control control = groupComboViewer.getControl();
                            // By the time the posted runnable runs, the dialog may have been
                            // closed and the combo disposed. In that case nothing happens.
                            if (control != null && !control.isDisposed()) {
                                Shell shell = control.getShell();
                                LazyBlueprintsMonitor monitor = ModelServices.getInstance().getBlueprintsMonitor();
                                NewLazyBlueprintGroupDialog newLazyBlueprintGroupDialog = new NewLazyBlueprintGroupDialog(shell, monitor);
                                int result = newLazyBlueprintGroupDialog.open();
                                if (result == Window.OK) {
                                    // The new group is created from the name the nested dialog
                                    // returns. It is created in the monitor from ModelServices,
                                    // not in the monitor field.
                                    LazyBlueprintGroup newGroup = monitor.newBlueprintGroup(newLazyBlueprintGroupDialog.getValue());
                                    //refresh the viewer and select the new group
                                    groupComboViewer.refresh();
                                    // The viewer is refreshed first so the new group is in the
                                    // combo and can be selected. Selecting it fires this listener
                                    // again, but the new group is not ADD_GROUP, so no further
                                    // dialog opens.
                                    groupComboViewer.setSelection(new StructuredSelection(newGroup));
                                } else {
                                    // On cancel the selection moves to the NO_GROUP entry so the
                                    // "add" entry does not stay selected. This also re-fires the
                                    // listener without reopening the dialog.
                                    groupComboViewer.setSelection(new StructuredSelection(LazyBlueprintGroupContentProvider.NO_GROUP));
                                }
                            }
                        }
                    });
                }
            }
        });
        groupComboViewer.getCombo().setFocus();
        // This is the final input, so the groups shown come from the monitor given to the
        // constructor.
        groupComboViewer.setInput(monitor);

        applyDialogFont(composite);
        return composite;
    }

    /**
     * @return the selected blueprint group
     */
    public LazyBlueprintGroup getSelectedGroup() {
        if (currentSelection == null) {
            return null;
        }
        // Anything that is not a LazyBlueprintGroup, including null from an empty selection, fails
        // the instanceof test and yields null.
        if (currentSelection.getFirstElement() instanceof LazyBlueprintGroup) {
            return (LazyBlueprintGroup) currentSelection.getFirstElement();
        }
        return null;
    }
}
