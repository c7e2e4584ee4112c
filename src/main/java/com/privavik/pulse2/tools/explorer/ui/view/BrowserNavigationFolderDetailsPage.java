/*
 * Shows a details page for navigation folders with one section hosting a UrlBrowserSectionPart.
 * The section title comes from a configurable property, or becomes the folder name plus " Store"
 * for folders directly under a store root.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class BrowserNavigationFolderDetailsPage extends AbstractFormPart
        implements IDetailsPage {

    private SizzleSection section;

    public void createContents(Composite parent) {
        FormToolkit toolkit = getManagedForm().getToolkit();
        GridLayout layout = new GridLayout();
        layout.marginHeight = 4;
        layout.marginWidth = 3;
        layout.numColumns = 1;
        layout.horizontalSpacing = 3;
        layout.verticalSpacing = 3;
        parent.setLayout(layout);
        section = new SizzleSection(parent, toolkit, true);
        section.setText(getGeneralSectionTitle());
        GridData gridData = new GridData(GridData.FILL_BOTH);
        section.setLayoutData(gridData);
        // Only the section title is changed in this class. The section's content comes from the
        // part registered with the managed form.
        UrlBrowserSectionPart urlSectionPart = new UrlBrowserSectionPart(
                section, toolkit);
        getManagedForm().addPart(urlSectionPart);
    }

    public void selectionChanged(IFormPart part, ISelection selection) {
        if (!(part instanceof ExplorerSectionPart))
            return;
        // An empty selection returns early and keeps the previous title.
        if (selection.isEmpty())
            return;
        IStructuredSelection structuredSelection = (IStructuredSelection) selection;
        Object element = structuredSelection.getFirstElement();
        if (!(element instanceof NavigationFolder))
            return;
        NavigationFolder navigationFolder = (NavigationFolder) element;
        String generalSectionTitle = getGeneralSectionTitle();
        NavigationFolder parentFolder = navigationFolder.getParentFolder();
        // For example, a folder "Tools" whose parent is a store root gets the title "Tools Store".
        // Root folders and deeper folders get the property title, which is read again on every
        // selection.
        if (parentFolder != null && parentFolder.isStoreRoot())
            generalSectionTitle = navigationFolder.getName() + " Store";
        section.setText(generalSectionTitle);
        section.layout(true);
    }

    /**
     * The title is looked up in the system override scope and falls back to the literal default
     * when the property is unset.
     */
    private String getGeneralSectionTitle() {
        return PropertyServices.getStringProperty(
                "com.privavik.pulse.explorer.browser.title",
                new SystemOverrideScope(),
                "Instructions for using Pulse");
    }
}
