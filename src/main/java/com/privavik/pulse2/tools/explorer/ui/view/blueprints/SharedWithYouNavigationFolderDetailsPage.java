/*
 * Builds the details page for a shared-with-you navigation folder, with one variant for anonymous
 * users and one for registered users. Each variant places a titled section that fills its grid
 * cell in its own composite. It then adds the matching section part to the managed form and feeds
 * that part's selection to the summary and details parts, so picking a profile updates both.
 * shouldUpdate limits the page to folders of the shared-with-you type.
 */
package com.privavik.pulse2.tools.explorer.ui.view.blueprints;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.tools.explorer.ui.view.AnonymousRestrictedCatalogDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;

import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.layout.GridData;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SharedWithYouNavigationFolderDetailsPage extends
        AnonymousRestrictedCatalogDetailsPage {

    public SharedWithYouNavigationFolderDetailsPage(
            ExplorerSectionPart explorerSectionPart) {
        super(explorerSectionPart);
    }

    @Override
    protected void createAnonymousSection(FormToolkit toolkit) {
        // The anonymous variant has the same layout as the registered one, but it is built on
        // anonymousComposite and uses the anonymous section part.
        SizzleSection profilesSection = new SizzleSection(anonymousComposite,
                toolkit, true);
        profilesSection.setText("Browse Profile Catalog");
        profilesSection
                .setDescription("Select one of the profiles below and right-click for options, or drag the profile to your My Profiles view to make it available for you.");
        profilesSection
                .setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        AnonymousSharedWithYouNavigationFolderSectionPart catalogSection = new AnonymousSharedWithYouNavigationFolderSectionPart(
                profilesSection, toolkit, explorerSectionPart);
        // Adding the part to the managed form makes it one of the form's parts; this happens
        // before the selection wiring below.
        getManagedForm().addPart(catalogSection);
        // Both the summary and the details parts listen to the catalog tree's selection, so
        // choosing a profile refreshes both.
        ISelectionProvider provider = catalogSection.getSelectionProvider();
        provider.addSelectionChangedListener(summarySectionPart);
        provider.addSelectionChangedListener(detailsSectionPart);
    }

    @Override
    protected void createRegisteredSection(FormToolkit toolkit) {
        SizzleSection profilesSection = new SizzleSection(registeredComposite,
                toolkit, true);
        profilesSection.setText("Browse Profile Catalog");
        profilesSection
                .setDescription("Select one of the profiles below and right-click for options, or drag the profile to your My Profiles view to make it available for you.");
        profilesSection
                .setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // Registered users get the full section part, which loads the profiles shared with the
        // current user in the background.
        SharedWithYouNavigationFolderSectionPart catalogSection = new SharedWithYouNavigationFolderSectionPart(
                profilesSection, toolkit, explorerSectionPart);
        getManagedForm().addPart(catalogSection);
        ISelectionProvider provider = catalogSection.getSelectionProvider();
        provider.addSelectionChangedListener(summarySectionPart);
        provider.addSelectionChangedListener(detailsSectionPart);
    }

    @Override
    protected boolean shouldUpdate(Object selected) {
        // A null or non-folder selection fails the instanceof test and returns false; a folder of
        // another type, such as CATALOG, passes the cast but fails the type check.
        if (!(selected instanceof NavigationFolder))
            return false;
        NavigationFolder folder = (NavigationFolder) selected;
        return NavigationFolderType.SHAREDWITHYOU.equals(folder.getType());
    }
}
