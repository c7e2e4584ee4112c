/*
 * Lets the user pick one blueprint from a table and returns it through the selection-dialog result
 * list. The table lists every blueprint from the model's blueprints monitor, narrowed by the
 * optional filters. The OK button stays enabled only while a row is selected: selection changes
 * and button creation both call updateButtonEnablement. Opening a row, by double-click or Enter,
 * goes through handleFinishDialog and okPressed, which stores the first selected element as the
 * single result.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.providers.PulseExplorerLabelProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

/**
 * A dialog to select a blueprint ({@link LazyBlueprint}).
 */
public class LazyBlueprintSelectionDialog extends SelectionDialog {

    /**
     * These are pixel hints for the table's preferred size; the table can still grow with the
     * dialog because it fills both directions.
     */
    private static final int SIZING_SELECTION_WIDGET_HEIGHT = 250;
    private static final int SIZING_SELECTION_WIDGET_WIDTH = 300;

    /**
     * The blueprint selection widget.
     */
    private TableViewer tableViewer;

    /**
     * The blueprint to use in initial selection
     */
    private LazyBlueprint initialSelection;

    /**
     * The filter list may be null, and null entries inside it are skipped when filters are added.
     */
    private List<ViewerFilter> filters;

    /**
     * Default blueprint selection dialog
     * 
     * @param parent shell to create the dialog under
     * @param message the message to show
     * @param initialSelection the blueprint to select initially, may be <code>null</code>
     * @param filters the filters to apply to the list, may be <code>null</code>
     */
    public LazyBlueprintSelectionDialog(Shell parent, 
            String message,
            LazyBlueprint initialSelection,
            List<ViewerFilter> filters) {
        super(parent);
        this.initialSelection = initialSelection;
        this.filters = filters;
        // The title and message are stored now and shown when the dialog area is created. The
        // message is rendered by createMessageArea.
        setTitle("Select Profile"); //$NON-NLS-1$
        setMessage(message);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        // Initialize
        initializeDialogUnits(composite);
        createMessageArea(composite);

        // SINGLE means at most one row can be selected, which okPressed relies on when it takes
        // only the first element.
        tableViewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER
                | SWT.FULL_SELECTION);

        GridData data = new GridData(GridData.FILL_BOTH);
        data.heightHint = SIZING_SELECTION_WIDGET_HEIGHT;
        data.widthHint = SIZING_SELECTION_WIDGET_WIDTH;
        tableViewer.getTable().setLayoutData(data);

        tableViewer.setLabelProvider(new PulseExplorerLabelProvider());
        tableViewer.setContentProvider(new LazyBlueprintContentProvider());
        tableViewer.setSorter(new PulseSorter());
        if (filters != null) {
            for (ViewerFilter filter : filters) {
                if (filter != null) {
                    tableViewer.addFilter(filter);    
                }
            }
        }
        // An open gesture is treated as pressing OK, but only when OK is enabled, so opening with
        // no selection does nothing.
        tableViewer.addOpenListener(new IOpenListener() {
            
            @Override
            public void open(OpenEvent event) {
                handleFinishDialog();
            }
        });

        tableViewer
                .addSelectionChangedListener(new ISelectionChangedListener() {
                    @Override
                    public void selectionChanged(SelectionChangedEvent event) {
                        updateButtonEnablement();
                    }
                });

        // The input object is only a placeholder: the content provider ignores it and always asks
        // the model for the blueprints.
        tableViewer.setInput(new Object());

        // If the initial blueprint is filtered out or not listed, the selection stays empty and OK
        // starts disabled.
        if (initialSelection != null) {
            tableViewer.setSelection(new StructuredSelection(initialSelection));
        }

        Dialog.applyDialogFont(composite);

        return composite;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);
        // OK starts enabled only when the initial selection is shown and selected.
        updateButtonEnablement();
    }

    /**
     * This can run during createDialogArea, when setting the initial selection fires the listener
     * before the button bar exists, so a missing OK button is tolerated.
     */
    protected void updateButtonEnablement() {
        IStructuredSelection selection = (IStructuredSelection) tableViewer
                .getSelection();
        Button okButton = getButton(IDialogConstants.OK_ID);
        if (okButton != null) {
            okButton.setEnabled(!selection.isEmpty());
        }
    }

    @Override
    protected void okPressed() {
        IStructuredSelection selection = (IStructuredSelection) tableViewer
                .getSelection();
        List<Object> newResult = new ArrayList<Object>();
        // Exactly one element goes into the result list: the first selected row.
        newResult.add(selection.getFirstElement());
        setResult(newResult);
        // The superclass sets the OK return code and closes, so the result must be set before this
        // call.
        super.okPressed();
    }

    protected void handleFinishDialog() {
        if (getButton(IDialogConstants.OK_ID).isEnabled()) {
            okPressed();
        }
    }
    
    /**
     * Each getElements call fetches the monitor's current blueprints, so a refresh reflects
     * changes in the model. There is nothing to dispose, and input changes are ignored.
     */
    static class LazyBlueprintContentProvider implements IStructuredContentProvider {

        @Override
        public Object[] getElements(Object inputElement) {
            return ModelServices.getInstance().getBlueprintsMonitor().getBlueprints();
        }

        @Override
        public void dispose() {
        }

        @Override
        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }
    }
}
