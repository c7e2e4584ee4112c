/*
 * Serves as the base for details pages that split their area vertically into a body pane above a
 * pane holding Summary and Details sections. createContents is final and fixes the build order. It
 * creates the sash form and both panes, fills the bottom pane, sets the weights, and only then
 * lets the subclass fill the body through createBody. The two bottom section parts are added to
 * the managed form, and subclasses can reach them through the protected fields.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.tools.explorer.ui.composites.PulseSashForm;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class AbstractDetailsPage extends AbstractFormPart implements
        IDetailsPage {
    /**
     * These are null until createContents has run createBottom.
     */
    protected SummarySectionPart summarySectionPart;
    protected DetailsSectionPart detailsSectionPart;

    public final void createContents(Composite parent) {
        FormToolkit toolkit = getManagedForm().getToolkit();
        // Zero margins on the outer layout let the sash form take the parent's full area.
        GridLayout layout = new GridLayout(1, true);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        parent.setLayout(layout);
        SashForm sashForm = new PulseSashForm(toolkit, parent, SWT.VERTICAL);
        sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
        Composite pane1 = toolkit.createComposite(sashForm);
        pane1.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout bodyLayout = setupLayout(pane1);
        bodyLayout.marginHeight = 4;
        bodyLayout.marginWidth = 3;
        bodyLayout.horizontalSpacing = 3;
        bodyLayout.verticalSpacing = 3;
        new Sash(sashForm, SWT.VERTICAL).setSize(1, 1);
        Composite pane2 = toolkit.createComposite(sashForm);
        pane2.setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout smallLayout = setupLayout(pane2);
        // This moves the vertical margin to the bottom only. marginHeight 4 becomes marginBottom 4
        // with marginHeight 0, so the bottom pane has no top gap but keeps 4 pixels below.
        smallLayout.marginBottom = smallLayout.marginHeight;
        smallLayout.marginHeight = 0;
        createBottom(pane2);
        // SashForm does not count Sash children as weighted controls, so two weights match the two
        // panes. The body gets 50/73, about 68% of the height, and the bottom pane about 32%.
        sashForm.setWeights(new int[] { 50, 23 });
        // The body is built after the bottom sections, so subclass code in createBody can already
        // use summarySectionPart and detailsSectionPart.
        createBody(pane1);
        // The layout is forced after every child exists so cached sizes are recomputed.
        sashForm.layout(true);
    }

    protected abstract void createBody(Composite parent);

    /**
     * Gives the parent two equal-width columns. It also replaces the parent's layout data with
     * FILL_BOTH and returns the layout so callers can adjust it.
     */
    protected GridLayout setupLayout(Composite parent) {
        GridLayout layout = new GridLayout();
        layout.marginHeight = 4;
        layout.marginWidth = 3;
        layout.numColumns = 2;
        layout.makeColumnsEqualWidth = true;
        layout.horizontalSpacing = 3;
        layout.verticalSpacing = 3;
        parent.setLayout(layout);
        parent.setLayoutData(new GridData(GridData.FILL_BOTH));
        return layout;
    }

    /**
     * Each section gets heightHint and minimumHeight of 20 pixels so the short bottom pane can
     * still fit both. Each part is registered with the managed form, which drives its lifecycle.
     */
    protected void createBottom(Composite parent) {
        FormToolkit toolkit = getManagedForm().getToolkit();
        SizzleSection summarySection = new SizzleSection(parent, toolkit, true);
        GridData summarySectionGridData = new GridData(GridData.FILL_BOTH);
        summarySectionGridData.heightHint = 20;
        summarySectionGridData.minimumHeight = 20;
        summarySection.setLayoutData(summarySectionGridData);
        summarySection.setText("Summary");
        summarySectionPart = new SummarySectionPart(summarySection, toolkit);
        getManagedForm().addPart(summarySectionPart);
        SizzleSection detailsSection = new SizzleSection(parent, toolkit, true);
        GridData detailsSectionGridData = new GridData(GridData.FILL_BOTH);
        detailsSectionGridData.heightHint = 20;
        detailsSectionGridData.minimumHeight = 20;
        detailsSection.setLayoutData(detailsSectionGridData);
        detailsSection.setText("Details");
        detailsSectionPart = new DetailsSectionPart(detailsSection, toolkit);
        getManagedForm().addPart(detailsSectionPart);
    }
}
