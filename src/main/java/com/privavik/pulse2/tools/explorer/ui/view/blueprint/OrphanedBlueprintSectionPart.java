/*
 * Shows a blueprint that the explorer tree reports as orphaned from the server. It builds a fixed
 * body with explanatory text, a Delete Orphan button, and a title-bar toolbar holding run and
 * delete actions. The constructor creates every static widget once. selectionChanged accepts only
 * orphaned ClientBlueprint selections from the ExplorerSectionPart, passes the blueprint to both
 * actions, and swaps in a branded label beneath topSpacer. The details hyperlink and the button
 * both go through deleteOrphan, which runs the same delete action as the toolbar, so all three act
 * on the blueprint that action last received.
 */
package com.privavik.pulse2.tools.explorer.ui.view.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.actions.DeleteOrphanedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.RunOrphanedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.composites.PulsePrettyLabel;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.SectionUtils;

import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;

public class OrphanedBlueprintSectionPart extends SectionPart implements IPartSelectionListener {
	
	private final DeleteOrphanedBlueprintAction deleteAction;
	private final RunOrphanedBlueprintAction runAction;
	/**
	 * Kept after construction because selectionChanged builds a new branded label with this
	 * toolkit.
	 */
	private FormToolkit toolkit;
	/**
	 * Parent of every body widget, and the place where each replacement branded label is created.
	 */
	private Composite composite;

	public OrphanedBlueprintSectionPart(ExplorerSectionPart explorerSectionPart,
			Section section, FormToolkit toolkit) {
		super(section);
		this.toolkit = toolkit;
		runAction = new RunOrphanedBlueprintAction();
		// Both actions start disabled; selectionChanged later passes them the selected blueprint.
		runAction.setEnabled(false);
		// The delete action is given the explorer's tree viewer, not a viewer owned by this part.
		deleteAction = new DeleteOrphanedBlueprintAction(explorerSectionPart.getTreeViewer());
		deleteAction.setEnabled(false);

		this.composite = toolkit.createComposite(section, SWT.NONE);
		composite.setLayout( new GridLayout());
		section.setClient(composite);
		toolkit.paintBordersFor(composite);
		
		// Anchor for the branded label: selectionChanged moves each new label directly below this
		// spacer, so the label sits above the separator instead of after the button.
		topSpacer = toolkit.createLabel(composite, "");
		
		// Empty labels act as vertical spacing between the GridLayout rows.
		toolkit.createLabel(composite, "");
		
		Control separator = toolkit.createSeparator(composite, SWT.HORIZONTAL);
		separator.setLayoutData( new GridData( SWT.FILL, SWT.BEGINNING, true, false));
		
		toolkit.createLabel(composite, "");

		FormText orphanLabel = toolkit.createFormText(composite, true);
		orphanLabel.setLayoutData( new GridData( SWT.CENTER, SWT.BEGINNING, true, false));
		orphanLabel.setText( "<form><p>This profile has been orphaned.</p></form>", true, false);
		
		toolkit.createLabel(composite, "");
		
		FormText orphanDetailsText = toolkit.createFormText(composite, true);
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false );
		// The hint gives the wrapping text a modest preferred width, so the section is not widened
		// to fit the description as one long line.
		gridData.widthHint = 200;
		orphanDetailsText.setLayoutData( gridData);
		// The listener ignores the href, so any link in the description, including one from an
		// overridden property value, triggers the delete.
		orphanDetailsText.addHyperlinkListener( new HyperlinkAdapter() {

			@Override
			public void linkActivated(HyperlinkEvent e) {
				deleteOrphan();
			}
			
		});

    	// The text can be replaced through a property looked up in a SystemOverrideScope; if none
    	// is set, the built-in form markup is used.
    	String description = PropertyServices.getStringProperty( "com.privavik.pulse.explorer.orphaned.profile.details", 
    			new SystemOverrideScope(),
    			"<form><p>Pulse has detected that this profile is no longer managed on the server.  This can occur when " +
    				"a profile is owned by another " +
    				"user and the user stops sharing the profile with you, or if the profile was deleted " +
    				"from Pulse on another system.  It is normally recommended that you delete the profile " +
    				"to keep your system in sync with what Pulse is managing though you can continue to use " +
    				"the profile in a frozen state if you have requirements to do so.  At this time it is " +
    				"recommneded that you click the <a href=\"delete\">Delete Orphan</a> button below to delete this profile.</p></form>" );
		
		orphanDetailsText.setText( description, true, false);

		Button deleteButton = toolkit.createButton(composite, "Delete Orphan", SWT.PUSH);
		// The button is aligned to the end and grabs spare vertical space, which keeps it at the
		// bottom right as the section grows.
		GridData buttonLayoutData = new GridData( SWT.END, SWT.BOTTOM, false, true);
		deleteButton.setLayoutData( buttonLayoutData);
		deleteButton.addSelectionListener( new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				deleteOrphan();
			}
			
		});
		
		ToolBarManager toolBarManager = new ToolBarManager(SWT.FLAT | SWT.HORIZONTAL);
		toolBarManager.add(runAction);
		toolBarManager.add(new Separator());
		toolBarManager.add(deleteAction);
		// The toolbar is created on the section and installed as its text client, so it appears in
		// the section's title bar rather than in the body.
		Control toolBarControl = toolBarManager.createControl(section);
		section.setTextClient(toolBarControl);
		
		SectionUtils.fixTabOrder( section);
	}

	protected void deleteOrphan() {
		deleteAction.run();		
	}

	/**
	 * Stays null until the first orphaned blueprint is shown; after that it holds the single
	 * current label.
	 */
	private PulsePrettyLabel blueprintPrettyLabel;
	private Label topSpacer;
	
	/**
	 * Each guard returns without changing anything, so the previous blueprint's label and action
	 * input stay in place when the section is hidden, the event comes from another part, or the
	 * selection is empty, not a blueprint, or not orphaned.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		
		if( ! getSection().isVisible()) {
			return;
		}

		if( ! (part instanceof ExplorerSectionPart)) {
			return;
		}
		
		if( selection.isEmpty()) {
			return;
		}
		
		// The cast assumes every non-empty selection from an ExplorerSectionPart is structured;
		// only the first element is used.
		Object firstElement = ((IStructuredSelection) selection).getFirstElement();
		if( ! (firstElement instanceof ClientBlueprint)) {
			return;
		}
		
		ClientBlueprint blueprint = (ClientBlueprint) firstElement;
		if( ! blueprint.isOrphanedFromServer() ) {
			return;
		}
		
    	// Passes null, since this part offers nothing that can be searched.
    	SearchUtil.getInstance().setActiveSearchCatalog(null);

		deleteAction.selectionChanged( new StructuredSelection(blueprint));
		runAction.selectionChanged( new StructuredSelection(blueprint));
		
		// The old label is disposed before a new one is built, so repeated selections never stack
		// several labels in the composite.
		if( blueprintPrettyLabel != null) {
			blueprintPrettyLabel.dispose();
		}

		ClientBlueprintBranding branding = blueprint.getBranding();
		ImageDescriptor descriptor = PulseExplorerActivator.getImageDescriptor( branding.getImage());
		// Subtitle example: an audience of "Developers" yields " for use by Developers".
		blueprintPrettyLabel = new PulsePrettyLabel(composite, toolkit, descriptor, branding.getTitle(),
				" for use by " + branding.getAudience(), branding.getDescription() );
		blueprintPrettyLabel.moveBelow( topSpacer);
		
		// Lays out all descendants as well, so the freshly created label gets a size and position.
		getSection().layout(true, true);
	}

}
