/*
 * Shows a titled section for a blueprint that has been orphaned from the server, with the section
 * body supplied by OrphanedBlueprintSectionPart. createContents must run first, because
 * selectionChanged uses the section it creates. A selection only renames the section, to "Orphaned
 * Profile: " followed by the branding title, and only when it comes from the explorer part, is
 * non-empty, the section is visible and the first element is an orphaned ClientBlueprint; any
 * other selection leaves the previous title.
 */
package com.privavik.pulse2.tools.explorer.ui.view.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class OrphanedBlueprintDetailsPage extends AbstractFormPart implements
		IDetailsPage {

	/**
	 * Kept only to be handed to the section part built in createContents.
	 */
	private ExplorerSectionPart explorerSectionPart;
	private Section section;
	
	public OrphanedBlueprintDetailsPage(ExplorerSectionPart explorerSectionPart) {
		this.explorerSectionPart = explorerSectionPart;
	}

	@Override
	public void createContents(Composite composite) {
		final FormToolkit toolkit = getManagedForm().getToolkit();
		GridLayout parentLayout = new GridLayout();
		parentLayout.marginHeight = 4;
		parentLayout.marginWidth = 3;
		parentLayout.numColumns = 1;
		parentLayout.horizontalSpacing = 3;
		parentLayout.verticalSpacing = 3;
		composite.setLayout(parentLayout);

		section = toolkit.createSection(composite, Section.TITLE_BAR);
		// Placeholder title shown until the first accepted selection replaces it.
		section.setText("<Error - no title>");
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL
				| GridData.VERTICAL_ALIGN_FILL);
		// The section takes all spare space in both directions.
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		section.setLayoutData(gd);

		OrphanedBlueprintSectionPart orphanedSectionPart = new OrphanedBlueprintSectionPart(explorerSectionPart, section, toolkit);
		getManagedForm().addPart(orphanedSectionPart);
	}

	public void selectionChanged(IFormPart part, ISelection selection) {

		// only selections coming from the explorer are handled
		if (! (part instanceof ExplorerSectionPart)){
			return;
		}
		
		// ignore the case when the selection is empty
		if (selection.isEmpty() ||
			section.isVisible() == false){
			return;
		}

		// Only the first element counts; the cast assumes the explorer always sends a structured
		// selection.
		Object selectedObj = ((IStructuredSelection)selection).getFirstElement();
		
		if (! (selectedObj instanceof ClientBlueprint)){
			return;
		}
		
		ClientBlueprint bp = (ClientBlueprint)selectedObj; 
		if (! bp.isOrphanedFromServer() ){
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("Orphaned Profile: ");
		sb.append(bp.getBranding().getTitle());
		
		section.setText(sb.toString());
		// Laid out again so the section adjusts to the new title's width.
		section.layout(true);
	}

}
