/*
 * Lays out the details page for a tree-structured blueprint catalog: one section spanning two grid
 * columns, holding a TreeBlueprintCatalogSectionPart. The part is added to the managed form, and
 * its selection is forwarded to the summary and details parts. The page itself ignores master
 * selection changes.
 */
package com.privavik.pulse2.tools.explorer.ui.view.blueprints;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.tools.explorer.ui.view.AbstractDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class TreeBlueprintCatalogDetailsPage extends AbstractDetailsPage
        implements IDetailsPage {

    private TreeViewerSectionPart explorerSectionPart;

    public TreeBlueprintCatalogDetailsPage(
            TreeViewerSectionPart explorerSectionPart) {
        // Kept so that the section part created in createBody can receive the explorer section.
        this.explorerSectionPart = explorerSectionPart;
    }

    @Override
    public void createBody(Composite parent) {
        FormToolkit toolkit = getManagedForm().getToolkit();

        SizzleSection profilesSection = new SizzleSection(parent, toolkit, true);
        profilesSection.setText("Browse Profile Catalog");
        profilesSection
                .setDescription("Select one of the profiles below and right-click for options, or drag the profile to your My Profiles view to make it available for you.");
        // Fills both directions and spans two columns and one row of the parent grid.
        profilesSection.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
                true, 2, 1));

        TreeBlueprintCatalogSectionPart catalogSection = new TreeBlueprintCatalogSectionPart(
                profilesSection, toolkit, explorerSectionPart);
        getManagedForm().addPart(catalogSection);
        ISelectionProvider provider = catalogSection.getSelectionProvider();
        provider.addSelectionChangedListener(summarySectionPart);
        provider.addSelectionChangedListener(detailsSectionPart);
    }

    /**
     * Does nothing, so the page content does not change with the master selection.
     */
    @Override
    public void selectionChanged(IFormPart part, ISelection selection) {
    }
}
