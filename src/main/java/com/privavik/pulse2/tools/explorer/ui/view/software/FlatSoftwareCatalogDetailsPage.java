/*
 * Builds the detail page for a flat software catalog. createBody places one full-width section,
 * creates a FlatSoftwareCatalogSectionPart in it wired to the explorer's tree part, and registers
 * that part with the managed form. It then feeds the part's selection to the page's summary and
 * details parts.
 */
package com.privavik.pulse2.tools.explorer.ui.view.software;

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

public class FlatSoftwareCatalogDetailsPage extends AbstractDetailsPage
		implements IDetailsPage {

	/**
	 * Explorer tree part, handed to the catalog section part, which passes its tree viewer to the
	 * add action.
	 */
	private TreeViewerSectionPart explorerSectionPart;

	public FlatSoftwareCatalogDetailsPage(TreeViewerSectionPart folderPart) {
		this.explorerSectionPart = folderPart;
	}

	protected void createBody(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		SizzleSection section = new SizzleSection(parent, toolkit, true);
		section.setText("Browse Software Catalog");
		section
				.setDescription("Select a software item below and right-click for options,"
						+ " or drag the software to a profile to add it to the profile.");
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		FlatSoftwareCatalogSectionPart part = new FlatSoftwareCatalogSectionPart(
				section, toolkit, explorerSectionPart);
		getManagedForm().addPart(part);
		// Selections in the catalog tree go to both the summary part and the details part of this
		// page.
		ISelectionProvider provider = part.getSelectionProvider();
		provider.addSelectionChangedListener(summarySectionPart);
		provider.addSelectionChangedListener(detailsSectionPart);
	}

	/**
	 * Empty, so master selection changes do nothing here; the section part, added to the same
	 * managed form, implements IPartSelectionListener and handles them itself.
	 */
	@Override
	public void selectionChanged(IFormPart part, ISelection selection) {
	}

}
