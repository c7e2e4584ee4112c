/*
 * Acts as a details page whose body stacks two alternative composites, one for anonymous users and
 * one for registered users. When a selection from the explorer part passes the subclass's
 * shouldUpdate test, it shows the composite that matches ModelServices' current anonymous state.
 * Subclasses fill the two composites and decide which elements trigger the switch.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AnonymousRestrictedCatalogDetailsPage extends
        AbstractDetailsPage implements IDetailsPage {
    protected ExplorerSectionPart explorerSectionPart;
    private StackLayout stackLayout;
    private Composite stackComposite;
    protected Composite anonymousComposite;
    protected Composite registeredComposite;

    /**
     * The explorer part is kept for subclasses, and this class itself never reads it.
     */
    public AnonymousRestrictedCatalogDetailsPage(
            ExplorerSectionPart explorerSectionPart) {
        this.explorerSectionPart = explorerSectionPart;
    }

    public void createBody(Composite body) {
        FormToolkit toolkit = getManagedForm().getToolkit();
        stackComposite = toolkit.createComposite(body);
        stackLayout = new StackLayout();
        stackComposite.setLayout(stackLayout);
        GridData stackGridData = new GridData(GridData.FILL_BOTH);
        // The body uses the two-column grid from setupLayout, so a span of 2 lets the stack take
        // the full width.
        stackGridData.horizontalSpan = 2;
        stackComposite.setLayoutData(stackGridData);
        anonymousComposite = toolkit.createComposite(stackComposite);
        GridLayout anonymousLayout = new GridLayout();
        anonymousLayout.marginHeight = 0;
        anonymousLayout.marginWidth = 0;
        anonymousComposite.setLayout(anonymousLayout);
        GridData anonymousGridData = new GridData(GridData.FILL_BOTH);
        anonymousComposite.setLayoutData(anonymousGridData);
        // Each create method runs right after its composite exists, so subclasses must build their
        // controls into anonymousComposite and registeredComposite.
        createAnonymousSection(toolkit);
        registeredComposite = toolkit.createComposite(stackComposite);
        GridLayout registeredLayout = new GridLayout();
        registeredLayout.marginHeight = 0;
        registeredLayout.marginWidth = 0;
        registeredComposite.setLayout(registeredLayout);
        GridData registeredGridData = new GridData(GridData.FILL_BOTH);
        registeredComposite.setLayoutData(registeredGridData);
        createRegisteredSection(toolkit);
    }

    /**
     * The selection is cast without a check, so it must be an IStructuredSelection. An empty
     * selection passes a null first element to shouldUpdate.
     */
    public void selectionChanged(IFormPart part, ISelection selection) {
        if (!(part instanceof ExplorerSectionPart))
            return;
        IStructuredSelection structuredSelection = (IStructuredSelection) selection;
        Object element = structuredSelection.getFirstElement();
        if (!shouldUpdate(element))
            return;
        // Selections can arrive before createBody has built the stack, and in that case they are
        // ignored.
        if (stackLayout == null || stackComposite == null)
            return;
        // topControl stays null until the first accepted selection. Until then the StackLayout
        // shows neither composite.
        stackLayout.topControl = ModelServices.getInstance().isAnonymous() ? anonymousComposite
                : registeredComposite;
        // Laying out all descendants makes the newly raised composite size its children correctly.
        stackComposite.layout(true, true);
    }

    protected abstract void createAnonymousSection(FormToolkit toolkit);

    protected abstract void createRegisteredSection(FormToolkit toolkit);

    protected abstract boolean shouldUpdate(Object element);
}
