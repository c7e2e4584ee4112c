/*
 * Lists the installable units of the current realm's public update sites in a tree and lets the
 * user add one to a blueprint from the toolbar, the context menu or by dragging. When the explorer
 * selects the custom folder with id pulsePublicSitesPage, selectionChanged makes this part the
 * active search target and loads the realm from ModelServices as input. Search uses two private
 * filters: InstallableUnitFilter matches name or id text, and EmptyParentFilter, installed on the
 * viewer, applies it while keeping categories that still have a matching child. Menu check boxes
 * switch URLs and ids in the labels and refresh the tree.
 */
package com.privavik.pulse2.tools.explorer.ui.view.software;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSitesContentProvider;
import com.privavik.pulse2.common.ui.providers.InstallableUnitsFeatureFilter;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.tools.explorer.ui.ISearchableCatalog;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.actions.AddInstallableUnitsToLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.dnd.BlueprintAndSoftwareDragListener;
import com.privavik.pulse2.tools.explorer.ui.model.InstallableUnitTransfer;
import com.privavik.pulse2.tools.explorer.ui.model.LightweightTreeWrapperTransfer;
import com.privavik.pulse2.tools.explorer.ui.providers.CustomUpdateSitesLabelProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.IPulseDragSelectionProvider;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.SectionUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PublicSitesSectionPart extends SizzleSectionPart implements
		IPartSelectionListener, IPulseDragSelectionProvider, IMenuListener, ISearchableCatalog {

	private TreeViewer viewer;
	private CustomUpdateSitesLabelProvider labelProvider;
	/**
	 * Realm currently shown; compared with the realm from ModelServices so the same input is not
	 * loaded twice.
	 */
	private Realm realm;
	private final AddInstallableUnitsToLazyBlueprintAction addAction;
	
	/**
	 * Stored for the search caller and never read by search itself.
	 */
	private String lastSearchText;
	/**
	 * Created on the first non-empty search and then reused; it lives inside emptyParentFilter,
	 * not on the viewer.
	 */
	private InstallableUnitFilter nameFilter;
	private EmptyParentFilter emptyParentFilter;
	
	public PublicSitesSectionPart(SizzleSection section, FormToolkit toolkit) {
		super(section);

		Composite composite = toolkit.createComposite(section);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		section.setClient(composite);
		toolkit.paintBordersFor(composite);

		// SWT.SINGLE keeps at most one selected node, so the first element returned by
		// getSelectedItem is the whole selection.
		viewer = new TreeViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION
				| SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new CustomUpdateSitesContentProvider(viewer));
		labelProvider = new CustomUpdateSitesLabelProvider();
		viewer.setLabelProvider(labelProvider);
		viewer.setSorter(new PulseSorter());
		// The viewer requires an element to pass this feature filter and the emptyParentFilter
		// added later before it is shown.
		viewer.addFilter(new InstallableUnitsFeatureFilter());

		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 5);
		gd.widthHint = 400;
		gd.heightHint = 400;
		Tree tree = viewer.getTree();
		tree.setLayoutData(gd);
		
		MenuManager menuManager = new MenuManager();
		menuManager.add(new Separator("additions"));
		// Every item is removed before the menu opens, so menuAboutToShow rebuilds the list each
		// time.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(this);
		Menu menu = menuManager.createContextMenu(tree);
		tree.setMenu(menu);
		
		labelProvider.setShowURLs(true);
		// showURLsAction is a field initializer, so it already exists here even though it is
		// declared below the constructor; the check box starts in step with the label provider.
		showURLsAction.setChecked(true);

		addAction = new AddInstallableUnitsToLazyBlueprintAction();
		addAction.setEnabled(false);
		viewer.addSelectionChangedListener(addAction);
		
		ToolBarManager tbm = section.getToolBarManager();
		tbm.add(addAction);
		tbm.update(true);
		SectionUtils.fixTabOrder(section);

		// A drag carries either the raw unit or its tree wrapper, and the drag listener gets this
		// part as its IPulseDragSelectionProvider.
		DragSource source = new DragSource(tree, DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK);
		source.setTransfer(new Transfer[] {
				InstallableUnitTransfer.getInstance(),
				LightweightTreeWrapperTransfer.getInstance() });
		source.addDragListener(new BlueprintAndSoftwareDragListener(this));
		
		//setup the void filter that drives search
		emptyParentFilter = new EmptyParentFilter();
		// Starts with no inner filters, so until a search adds the name filter it only hides
		// categories that have no children.
		viewer.addFilter(emptyParentFilter);
		
		section.childrenUpdated();
	}

	public void menuAboutToShow(IMenuManager manager) {
		// add element specific menu items
		manager.add(addAction);
		manager.add(new Separator());
		//adding toggle menu for url
		manager.add(showURLsAction);
		manager.add(showIdsAction);
	}

	/**
	 * Returns the first element of the viewer's structured selection, or null when the selection
	 * is empty or not structured.
	 */
	public Object getSelectedItem() {
		ISelection selection = viewer.getSelection();
		if (selection instanceof IStructuredSelection)
			return ((IStructuredSelection) selection).getFirstElement();
		return null;
	}
	
	//**** MENU TOGGLE ****

	protected void toggleShowURLsFromAction() {
		// Copies the check box state to the label provider; the refresh redraws every label.
		labelProvider.setShowURLs(this.showURLsAction.isChecked());
		viewer.refresh();
	}
	
	protected void toggleShowIdsFromAction() {
		labelProvider.setShowIds(this.showIdsAction.isChecked());
		viewer.refresh();
	}
	
	//**** SEARCH ****
	
	private Action showURLsAction = new Action( "Show URLs", Action.AS_CHECK_BOX )
			{
				public void run()
				{
					toggleShowURLsFromAction();
				}
			};
			
	private Action showIdsAction = new Action( "Show Ids", Action.AS_CHECK_BOX )
			{
				public void run()
				{
					toggleShowIdsFromAction();
				}
			};

	public String getLastSearchText()
	{
		return this.lastSearchText;
	}
	
	/**
	 * For example, search("SDK") creates the name filter with text "sdk", adds it, then refreshes
	 * and expands all nodes. A later search("") removes it and refreshes without expanding. Null
	 * or empty text before any search does nothing. After a search, it refreshes every time,
	 * because the filter object stays non-null.
	 */
	public void search(String searchText) {

		boolean filterSet = false; 
		boolean filterCleared = false;
		
		if(searchText != null && searchText.length() > 0) {
			if(nameFilter == null) {
				this.nameFilter = new InstallableUnitFilter();
				this.nameFilter.setFilterText(searchText);
				this.emptyParentFilter.addFilter(this.nameFilter);
			} else {
				//only add the filter if its not there.
				if(hasFilter(this.nameFilter) == false) {
					// The name filter only sits inside emptyParentFilter, never on the viewer, so
					// hasFilter does not find it. Each new search text is therefore set and added,
					// and the set keeps a single copy.
					this.nameFilter.setFilterText(searchText);
					this.emptyParentFilter.addFilter(this.nameFilter);
				}
			}
			filterSet = true;
		} else {
			if(this.nameFilter != null) {
				filterCleared = true;
				this.emptyParentFilter.removeFilter(this.nameFilter);
			}
		}
		
		//if the filter is set we refresh and expand as we know its safe.
		if(filterSet) {
			// Expanding after the refresh shows the matching units inside their categories at
			// once.
			this.viewer.refresh();
			this.viewer.expandAll();
		} 
		//only operate on the viewer if the filter is cleared
		else if(filterCleared) {
			this.viewer.refresh();
		}
		//do nothing in the case the search was already blank.
	}

	/**
	 * Returns whether the given filter is installed directly on the viewer.
	 * @param filter
	 */
	private boolean hasFilter(ViewerFilter filter) {
		ViewerFilter[] filters = this.viewer.getFilters();
		for(int inx = 0; inx < filters.length; inx++) {
			if(filters[inx] == filter) {
				return true;
			}
		}
		return false;
	}
	
	public void setLastSearchText(String searchText) {
		this.lastSearchText = searchText;
	}
	
	//****
	
	public void selectionChanged(IFormPart part, ISelection selection) {
		// Ignores the event unless the section is visible and an ExplorerSectionPart sends a
		// non-empty selection. Its first element must be a CUSTOM folder whose custom type id is
		// pulsePublicSitesPage.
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
		if (!NavigationFolderType.CUSTOM.equals(folder.getType()))
			return;

		String customDetailsPageId = folder.getCustomTypeId();
		if (customDetailsPageId == null || customDetailsPageId.length() < 1)
			return;
		if (!customDetailsPageId.equals("pulsePublicSitesPage"))
			return;
		
		// Done before the realm check, so returning to this folder makes it the search target
		// again without reloading.
		SearchUtil.getInstance().setActiveSearchCatalog(this);
		
		// Input is set only when the realm differs from the one shown, as on the first selection,
		// while realm is still null.
		if(this.realm != null && this.realm.equals(ModelServices.getInstance().getRealm())) {
			return;
		}
		this.realm = ModelServices.getInstance().getRealm();
		this.viewer.setInput(realm);
	}
	
	/**
	 * Allow filters (like search filters) to operate together.
	 * 
	 * This allows a filter to return false and still have the category return true.
	 * By default filters combine with an AND clause.
	 */
	private static class EmptyParentFilter extends ViewerFilter {

		/**
		 * These filters do not override equals, so membership is by identity and adding the same
		 * filter twice keeps one entry.
		 */
		private Set<ViewerFilter> filters = new HashSet<ViewerFilter>();
		
		/**
		 * A category node passes if any of its children passes; every other node
		 * must pass all added filters.
		 */
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			// A wrapper's model is cast to IInstallableUnit, so every wrapper in this tree must
			// hold one. A unit whose category property is "true" is judged only by its children.
			if (element instanceof LightweightTreeWrapper) {
				LightweightTreeWrapper lwtw = (LightweightTreeWrapper) element;
				IInstallableUnit iu = (IInstallableUnit) lwtw.getModel();
				String pv = iu.getProperty("org.eclipse.equinox.p2.type.category");
				if("true".equals(pv)) {//category 
					//check the children; the category passes if any child passes.
					return checkIUAndChildren(lwtw, viewer);
				} else { //everything else an IU
					return andSelect(viewer, parentElement, element);
				}
			} else {
				//not a wrapper, run the combined filters directly
				return andSelect(viewer, parentElement, element);
			}
		}

		
		/**
		 * Return true if category has valid items.
		 * @param parentElement
		 * @param viewer
		 */
		private boolean checkIUAndChildren(Object parentElement, Viewer viewer) {
			// Children come unfiltered from the viewer's content provider, and each runs through
			// select again, so nested categories recurse down to a leaf that passes. A category
			// with no children is hidden even when there is no search.
			TreeViewer treeViewer = (TreeViewer) viewer;
			ITreeContentProvider contentProvder = (ITreeContentProvider)treeViewer.getContentProvider();
			Object[] children = contentProvder.getChildren(parentElement);
			for(int inx = 0; inx < children.length; inx++) {
				if(select(viewer, parentElement, children[inx])) {
					return true;
				}
			}
			//no chilren pass filter
			return false;
		}
		
		/**
		 * Every added filter must accept the element; with no filters it returns true.
		 */
		private boolean andSelect(Viewer viewer, Object parentElement, Object element) {
			Iterator<ViewerFilter> i = this.filters.iterator();
			while(i.hasNext()) {
				if(i.next().select(viewer, parentElement, element) == false) {
					return false;
				}
			}
			return true;
		}
		
		public void addFilter(ViewerFilter filter) {
			this.filters.add(filter);
		}
		
		public void removeFilter(ViewerFilter filter) {
			this.filters.remove(filter);
		}
	}
	
	/**
	 * Filter that uses the name passed to search.  This filter should be added
	 * only once to a viewer.
	 */
	private static class InstallableUnitFilter extends ViewerFilter {
		
		private String filterText;
		
		public boolean select(Viewer viewer, Object parentElement,
				Object element) {
			// Wrappers are unwrapped first; elements that are not units are always accepted.
			if (element instanceof LightweightTreeWrapper) {
				element = ((LightweightTreeWrapper) element).getModel();
			}
			if (element instanceof IInstallableUnit) {
				IInstallableUnit unit = (IInstallableUnit) element;
				// Name and id are lowercased to match the lowercased filter text. With text "sdk",
				// a unit whose id contains "SDK" passes even if its name does not contain it.
				String name = IULicenseAndPropertyHelper.getIUProperty(unit, IInstallableUnit.PROP_NAME,
						PropertyServices.getDefinedLocale()).toLowerCase();
				String id = unit.getId().toLowerCase();	
				if(name.indexOf(this.filterText) < 0 && id.indexOf(this.filterText) < 0) return false;
			}
			return true;
		}
		
		/**
		 * Lowercased once here, so select can compare with plain indexOf.
		 */
		public void setFilterText(String filterText) {
			this.filterText = filterText.toLowerCase();
		}
	};
}
