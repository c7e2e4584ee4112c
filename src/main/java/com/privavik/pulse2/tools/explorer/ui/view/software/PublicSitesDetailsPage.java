/*
 * Builds the detail page for the public update sites folder: one grid column holding a section
 * whose PublicSitesSectionPart is registered with the managed form and handles folder selection
 * itself.
 */
package com.privavik.pulse2.tools.explorer.ui.view.software;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PublicSitesDetailsPage extends AbstractFormPart implements
		IDetailsPage {

	public void createContents(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		GridLayout layout = new GridLayout();
		layout.marginHeight = 4;
		layout.marginWidth = 3;
		layout.numColumns = 1;
		layout.horizontalSpacing = 3;
		layout.verticalSpacing = 3;
		// The page sets its parent's layout itself, one column with small margins, so the
		// section's fill data stretches it over the whole page.
		parent.setLayout(layout);
		SizzleSection section = new SizzleSection(parent, toolkit, true);
		section.setText("Public Update Sites");
		section
				.setDescription("Select a feature below and right-click for options,"
						+ " or drag the feature to a profile to add it to the profile.");
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		PublicSitesSectionPart part = new PublicSitesSectionPart(section,
				toolkit);
		getManagedForm().addPart(part);
	}

	/**
	 * Empty; selections reach the section part directly because it is a part of the same form.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
	}

}
