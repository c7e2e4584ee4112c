/*
 * Details page for a flat profile catalog. createBody builds a section titled "Browse Profile
 * Catalog", wraps it in a FlatBlueprintCatalogSectionPart that is registered with the managed
 * form, and routes that part's tree selection to the inherited summary and details parts. The
 * page's own selectionChanged ignores form selection events, so content changes only through the
 * catalog part.
 */
package com.privavik.pulse2.tools.explorer.ui.view.blueprints;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.tools.explorer.ui.view.AbstractDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FlatBlueprintCatalogDetailsPage extends AbstractDetailsPage
		implements IDetailsPage {

	private TreeViewerSectionPart explorerSectionPart;

	public FlatBlueprintCatalogDetailsPage(TreeViewerSectionPart explorerSectionPart) {
		this.explorerSectionPart = explorerSectionPart;
	}

	@Override
	public void createBody(Composite composite) {
		FormToolkit toolkit = getManagedForm().getToolkit();

	    SizzleSection section = new SizzleSection( composite, toolkit, true);
	    section.setText( "Browse Profile Catalog");
	    section.setDescription( "Select one of the popular profiles below and right-click for options, or drag the profile to your My Profiles view to make it available for you.");
	    // Spans two columns and grabs space in both directions so the catalog fills the page.
	    section.setLayoutData(new GridData( SWT.FILL, SWT.FILL, true, true, 2, 1));

	    FlatBlueprintCatalogSectionPart catalogSectionPart = new FlatBlueprintCatalogSectionPart( 
	    		section, toolkit, explorerSectionPart);
	    // Registering the part with the managed form puts it in the form's part lifecycle and
	    // selection notifications.
	    getManagedForm().addPart( catalogSectionPart);
	    
	    // Selecting a blueprint in the catalog updates both the summary and the details parts.
	    ISelectionProvider selectionProvider = catalogSectionPart.getSelectionProvider();
	    selectionProvider.addSelectionChangedListener( summarySectionPart);
	    selectionProvider.addSelectionChangedListener( detailsSectionPart);
	}

	/**
	 * Don't track changes
	 * 
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
	}
	
}
