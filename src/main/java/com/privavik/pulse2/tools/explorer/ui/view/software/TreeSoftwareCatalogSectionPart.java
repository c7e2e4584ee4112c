/*
 * Shows one software-tree catalog in a filtered tree section, driven by selections made in another
 * explorer section. When a catalog folder of the software-tree kind is picked, selectionChanged
 * makes this part the active search target and sets that folder's catalog as the tree viewer's
 * input. A search passes its text to the one filter added in the constructor, while the last
 * search text is only stored and read through its own setter and getter. An add action built on
 * another section's tree viewer follows this tree's selection and appears on both the toolbar and
 * the context menu.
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
import com.privavik.pulse2.tools.explorer.ui.providers.SoftwareLabelProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.TreeSoftwareCatalogContentProvider;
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

public class TreeSoftwareCatalogSectionPart extends PrettyTreeSectionPart implements IPartSelectionListener, ISearchableCatalog {

	private NavigationFolder folder;
	/**
	 * One action instance is shared by the toolbar and the context menu, so both reflect the same
	 * enabled state.
	 */
	protected final AddSoftwareToLazyBlueprintAction addAction;
	private String lastSearchText;
	private BlueprintAndSoftwareSearchFilter filter;

	public TreeSoftwareCatalogSectionPart(SizzleSection section, FormToolkit toolkit, TreeViewerSectionPart treeViewerSectionPart) {
		super(section, toolkit);
		addAction = new AddSoftwareToLazyBlueprintAction(treeViewerSectionPart.getTreeViewer());
		// The action targets the other section's viewer but learns the chosen software items from
		// this viewer's selection.
		treeViewer.addSelectionChangedListener(addAction);
		ToolBarManager mgr = section.getToolBarManager();
		mgr.add(addAction);
		mgr.update(true);
		SectionUtils.fixTabOrder(section);

		treeViewer.getTree().setLinesVisible(true);

		// Kept in a field so that later searches can change the text of this same filter instead
		// of adding new ones.
		filter = new BlueprintAndSoftwareSearchFilter(true);
		treeViewer.addFilter(filter);

		section.childrenUpdated();
	}

	@Override
	protected void createHeader(Composite parent, FormToolkit toolkit) {

	}

	public void menuAboutToShow(IMenuManager mgr) {
		mgr.add(addAction);
	}

	/**
	 * Any failed guard returns with no effect: a hidden section, a non-explorer part, an empty
	 * selection, a non-folder, a non-catalog folder, a null catalog or a catalog of another type.
	 */
	public void selectionChanged(IFormPart part, ISelection selection) {
		// Only react when a software tree catalog is selected in the
		// navigation tree
		if (!getSection().isVisible())
			return;

		if (!(part instanceof ExplorerSectionPart))
			return;

		if (selection.isEmpty())
			return;

		Object element = ((IStructuredSelection) selection).getFirstElement();
		if (!(element instanceof NavigationFolder))
			return;

		NavigationFolder newFolder = (NavigationFolder) element;
		if (!NavigationFolderType.CATALOG.equals(newFolder.getType()))
			return;

		RealmCatalog catalog = newFolder.getCatalog();
		if (catalog == null)
			return;

		if (!RealmCatalogType.SOFTWARE_TREE.equals(catalog.getType()))
			return;

		// Runs before the same-folder check, so selecting the current folder again still makes
		// this part the search target without reloading the tree.
		SearchUtil.getInstance().setActiveSearchCatalog(this);

		// Skip re-populating the viewer when the same folder is selected again
		if (folder != null && folder.equals(element))
			return;
		folder = newFolder;
		// The input is the folder's catalog rather than the folder, so the content provider
		// receives a RealmCatalog.
		treeViewer.setInput(folder.getCatalog());

	}

	@Override
	protected ITreeContentProvider getContentProvider() {
		return new TreeSoftwareCatalogContentProvider();
	}

	@Override
	protected PrettyTreeLabelProvider getLabelProvider() {
		return new SoftwareLabelProvider(treeViewer);
	}

	@Override
	protected Transfer getTransfer() {
		return RealmSoftwareTransfer.getInstance();
	}

	public String getLastSearchText() {
		return lastSearchText;
	}

	public void search(String text) {
		// Does not update lastSearchText; callers keep it through setLastSearchText.
		filter.setSearchText(treeViewer, text);
	}

	public void setLastSearchText(String lastSearchText) {
		this.lastSearchText = lastSearchText;
	}

	
	
}
