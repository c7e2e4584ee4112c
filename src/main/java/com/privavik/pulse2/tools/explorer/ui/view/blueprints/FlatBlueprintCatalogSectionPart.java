/*
 * Shows a flat blueprint catalog as a pretty tree. selectionChanged accepts only CATALOG
 * navigation folders from the ExplorerSectionPart whose catalog is BLUEPRINTS_FLAT, makes this
 * part the active search catalog, and sets a new tree input only when the folder changes. It then
 * applies any pending selection suggested by ModelServices once. Three actions track the tree
 * selection: use and run appear in the toolbar and context menu, while the third is given to the
 * label provider. getLabelProvider creates one provider and caches it, so the constructor and
 * later calls share the same instance.
 */
package com.privavik.pulse2.tools.explorer.ui.view.blueprints;

import com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.common.ui.BlueprintAndSoftwareSearchFilter;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCatalog;
import com.privavik.pulse2.model.RealmCatalogType;
import com.privavik.pulse2.tools.explorer.ui.ISearchableCatalog;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.actions.RunRealmBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.RunRealmBlueprintFromPrettyLabelAction;
import com.privavik.pulse2.tools.explorer.ui.actions.UseRealmBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.model.RealmBlueprintTransfer;
import com.privavik.pulse2.tools.explorer.ui.providers.BlueprintLabelProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.FlatBlueprintCatalogContentProvider;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.PrettyTreeSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.SectionUtils;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FlatBlueprintCatalogSectionPart extends PrettyTreeSectionPart
		implements IPartSelectionListener, ISearchableCatalog {

	/**
	 * Folder currently shown; stays null until the first accepted selection and is compared on
	 * each later one to skip redundant reloads.
	 */
	private NavigationFolder navigationFolder;
	
	private final UseRealmBlueprintAction useBlueprintAction;
	private final RunRealmBlueprintAction runBlueprintAction;
	private final RunRealmBlueprintFromPrettyLabelAction runBlueprintFromLabelAction;

	private String lastSearchText;
	private BlueprintAndSoftwareSearchFilter filter;
	/**
	 * Cached by getLabelProvider so a single instance receives the label-run action.
	 */
	private BlueprintLabelProvider labelProvider;
	
	public FlatBlueprintCatalogSectionPart(SizzleSection section,
			FormToolkit toolkit, TreeViewerSectionPart treeViewerSectionPart) {
		super(section, toolkit);

		// Actions start disabled; each also listens to this tree's selection.
		useBlueprintAction = new UseRealmBlueprintAction( treeViewerSectionPart.getTreeViewer());
		useBlueprintAction.setEnabled( false);
		treeViewer.addSelectionChangedListener( useBlueprintAction);
		runBlueprintAction = new RunRealmBlueprintAction();
		runBlueprintAction.setEnabled( false);
		treeViewer.addSelectionChangedListener( runBlueprintAction);
		runBlueprintFromLabelAction = new RunRealmBlueprintFromPrettyLabelAction();
		runBlueprintFromLabelAction.setEnabled( false);
		treeViewer.addSelectionChangedListener( runBlueprintFromLabelAction);
		// The label provider receives the run action so a run can start from a blueprint's label.
		labelProvider.setAction(runBlueprintFromLabelAction);
		
		ToolBarManager manager = section.getToolBarManager();
		manager.add( useBlueprintAction);
		manager.add( runBlueprintAction);
		manager.update( true);
		
	    SectionUtils.fixTabOrder( section);
	    
	    filter = new BlueprintAndSoftwareSearchFilter( false);
	    treeViewer.addFilter( filter);
	    
	    section.childrenUpdated();
	}
	
	/**
	 * No header is drawn; the section's own text and description introduce the catalog.
	 */
	@Override
	protected void createHeader(Composite composite, FormToolkit toolkit) {
	}

	/**
	 * Only use and run are offered here; the label-run action is not in the menu.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		manager.add( useBlueprintAction);
		manager.add( runBlueprintAction);
	}
	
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
        
        Object firstElement = ((IStructuredSelection) selection).getFirstElement();
        if( ! (firstElement instanceof NavigationFolder)) {
            return;
        }
        
        NavigationFolder navigationFolder = (NavigationFolder) firstElement;
        if( ! NavigationFolderType.CATALOG.equals( navigationFolder.getType())) {
            return;
        }
        
        // A CATALOG folder with no catalog attached is ignored.
        RealmCatalog catalog = navigationFolder.getCatalog();
        if( catalog == null) {
        	return;
        }
        
        if( ! RealmCatalogType.BLUEPRINTS_FLAT.equals( catalog.getType())) {
        	return;
        }
        
        // Set before the same-folder check, so returning to an already shown catalog still makes
        // it the search target.
        SearchUtil.getInstance().setActiveSearchCatalog(this);
        
        // Reselecting the same folder keeps the current tree input and selection.
        if( this.navigationFolder != null && this.navigationFolder.equals( firstElement)) {
        	return;
        }

        this.navigationFolder = navigationFolder;
        
        treeViewer.setInput( this.navigationFolder.getCatalog());
        // Example: if ModelServices holds blueprint B, the first switch to a new flat catalog
        // clears the suggestion and then selects B; later switches find null and leave the
        // selection alone. If the same folder is reselected, the method returns above, so B stays
        // pending.
        RealmBlueprint suggestedSelection = ModelServices.getInstance().getSelectionInCatalog();
        if( suggestedSelection != null) {
        	ModelServices.getInstance().resetSelectionInCatalog();
        	treeViewer.setSelection( new StructuredSelection(suggestedSelection));
        }
    }
    
	@Override
	protected ITreeContentProvider getContentProvider() {
		return new FlatBlueprintCatalogContentProvider();
	}

	@Override
	protected PrettyTreeLabelProvider getLabelProvider() {
		// Created on first call and returned unchanged afterwards.
		if( labelProvider == null) {
			labelProvider = new BlueprintLabelProvider(treeViewer);
		}
		return labelProvider;
	}

	@Override
	protected Transfer getTransfer() {
		return RealmBlueprintTransfer.getInstance();
	}

    @Override
    public String getLastSearchText() {
        return lastSearchText;
    }

    @Override
    public void search(String searchText) {
        // Filtering uses the tree's current input; lastSearchText is not changed here.
        filter.setSearchText(treeViewer, searchText);
    }

    @Override
    public void setLastSearchText(String searchText) {
        this.lastSearchText = searchText;
    }

}
