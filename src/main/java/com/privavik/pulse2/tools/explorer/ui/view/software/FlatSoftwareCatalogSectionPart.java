/*
 * Shows the items of a flat software catalog in a tree and lets the user add the selected item to
 * a blueprint through a toolbar button, the context menu or a drag. The explorer's tree part
 * reports folder selections through selectionChanged. When the folder matches, that method loads
 * the folder's catalog as tree input and makes this part the active search target. search then
 * narrows the tree through a BlueprintAndSoftwareSearchFilter built once in the constructor.
 */
package com.privavik.pulse2.tools.explorer.ui.view.software;

import com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.common.ui.BlueprintAndSoftwareSearchFilter;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.RealmCatalog;
import com.privavik.pulse2.model.RealmCatalogType;
import com.privavik.pulse2.tools.explorer.ui.ISearchableCatalog;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.actions.AddSoftwareToLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.model.RealmSoftwareTransfer;
import com.privavik.pulse2.tools.explorer.ui.providers.FlatSoftwareCatalogContentProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.SoftwareLabelProvider;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.PrettyTreeSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.SectionUtils;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class FlatSoftwareCatalogSectionPart extends PrettyTreeSectionPart
	implements IPartSelectionListener, ISearchableCatalog {
	protected final AddSoftwareToLazyBlueprintAction addAction;
	private NavigationFolder folder;
	private String lastSearchText;
	private BlueprintAndSoftwareSearchFilter filter;

	public FlatSoftwareCatalogSectionPart(SizzleSection section,
			FormToolkit toolkit, TreeViewerSectionPart explorerSectionPart) {
		super(section, toolkit);
		// The add action follows this tree's selection, so it is registered as a selection
		// listener as well as placed on the toolbar and, through menuAboutToShow, in the context
		// menu.
		addAction = new AddSoftwareToLazyBlueprintAction(explorerSectionPart.getTreeViewer());
		treeViewer.addSelectionChangedListener(addAction);
		ToolBarManager tbm = section.getToolBarManager();
		tbm.add(addAction);
		tbm.update(true);
		SectionUtils.fixTabOrder(section);
		treeViewer.getTree().setLinesVisible(true);
		//hook the available software filter.
		this.filter = new BlueprintAndSoftwareSearchFilter(false);
		treeViewer.addFilter(this.filter);
		
		section.childrenUpdated();
	}

	@Override
	protected void createHeader(Composite headerClient, FormToolkit toolkit) {
	}

	protected PrettyTreeLabelProvider getLabelProvider() {
		return new SoftwareLabelProvider(treeViewer);
	}

	protected ITreeContentProvider getContentProvider() {
		return new FlatSoftwareCatalogContentProvider();
	}

	public void menuAboutToShow(IMenuManager manager) {
		manager.add(addAction);
	}

	/**
	 * Returns early unless the section is visible and an ExplorerSectionPart sends a non-empty
	 * selection. Its first element must be a CATALOG folder whose catalog is non-null and of type
	 * SOFTWARE_FLAT.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		if (!getSection().isVisible())
			return;
		if (!(part instanceof ExplorerSectionPart))
			return;
		if (selection.isEmpty())
			return;
		Object element = ((IStructuredSelection) selection).getFirstElement();
		if (!(element instanceof NavigationFolder))
			return;
		NavigationFolder folder = (NavigationFolder) element;
		if (!NavigationFolderType.CATALOG.equals(folder.getType()))
			return;
		RealmCatalog catalog = folder.getCatalog();
		if (catalog == null)
			return;
		if (!RealmCatalogType.SOFTWARE_FLAT.equals(catalog.getType()))
			return;
		
		// Set before the same-folder check, so selecting the folder again still makes this part
		// the search target without reloading the tree.
		SearchUtil.getInstance().setActiveSearchCatalog(this);
		
		if(this.folder != null && this.folder.equals(element)) {
			return;
		}
		// The folder is remembered so that selecting it again keeps the current input.
		this.folder = folder;
		treeViewer.setInput(this.folder.getCatalog());
	}

	@Override
	protected Transfer getTransfer() {
		return RealmSoftwareTransfer.getInstance();
	}
	
	public String getLastSearchText()
	{
		return this.lastSearchText;
	}
	
	/**
	 * Only applies the filter; the caller records the text separately through setLastSearchText.
	 */
	public void search(String searchText) {
		this.filter.setSearchText(this.treeViewer, searchText);
	}

	public void setLastSearchText(String searchText) {
		this.lastSearchText = searchText;		
	}
}
