package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.RealmCatalog;
import com.privavik.pulse2.model.RealmCatalogType;
import com.privavik.pulse2.tools.explorer.ui.GlobalDragService;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.composites.PulseSashForm;
import com.privavik.pulse2.tools.explorer.ui.view.account.AccountNavigationFolderDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.account.GroupsNavigationFolderDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.account.NotificationsNavigationFolderDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.account.SupportDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.blueprint.BlueprintDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.blueprint.OrphanedBlueprintDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.blueprints.FlatBlueprintCatalogDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.blueprints.SharedWithYouNavigationFolderDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.blueprints.TreeBlueprintCatalogDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.software.FlatSoftwareCatalogDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.software.PublicSitesDetailsPage;
import com.privavik.pulse2.tools.explorer.ui.view.software.TreeSoftwareCatalogDetailsPage;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IDetailsPageProvider;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.progress.UIJob;

/**
 * The explorer's master/details block. The master side stacks the navigation tree (with the realm
 * combo) above My Profiles; the details side shows the page for the first element the master
 * parts select: a page per navigation folder type, catalog type and custom page, the profile page
 * for a profile of My Profiles, the orphan page for an orphaned blueprint, and an empty page for
 * anything else.
 */
public class PulseExplorerMasterDetails extends MasterDetailsBlock {

	private static final String BROWSER_PAGE = "browser"; //$NON-NLS-1$
	private static final String FLAT_BLUEPRINT_CATALOG_PAGE = "flatBlueprintCatalog"; //$NON-NLS-1$
	private static final String TREE_BLUEPRINT_CATALOG_PAGE = "treeBlueprintCatalog"; //$NON-NLS-1$
	private static final String FLAT_SOFTWARE_CATALOG_PAGE = "flatSoftwareCatalog"; //$NON-NLS-1$
	private static final String TREE_SOFTWARE_CATALOG_PAGE = "treeSoftwareCatalog"; //$NON-NLS-1$
	private static final String SHARED_WITH_YOU_PAGE = "sharedWithYou"; //$NON-NLS-1$
	private static final String ACCOUNT_PAGE = "account"; //$NON-NLS-1$
	private static final String GROUPS_PAGE = "groups"; //$NON-NLS-1$
	private static final String NOTIFICATIONS_PAGE = "notifications"; //$NON-NLS-1$
	private static final String SUPPORT_PAGE = "pulseSupportPage"; //$NON-NLS-1$
	private static final String PUBLIC_SITES_PAGE = "pulsePublicSitesPage"; //$NON-NLS-1$
	private static final String BLUEPRINT_PAGE = "blueprint"; //$NON-NLS-1$
	private static final String ORPHANED_BLUEPRINT_PAGE = "orphanedBlueprint"; //$NON-NLS-1$
	private static final String EMPTY_PAGE = "empty"; //$NON-NLS-1$

	/**
	 * The handed-over blueprint is looked for in My Profiles every 250 ms, for at most 30 seconds,
	 * since My Profiles fills in the background.
	 */
	private static final int INITIAL_SELECTION_DELAY = 250;
	private static final int INITIAL_SELECTION_ATTEMPTS = 120;

	private IManagedForm managedForm;
	private ExplorerSectionPart explorerSectionPart;
	private MyProfilesSectionPart myProfilesSectionPart;
	private BlueprintDetailsPage blueprintPage;

	/**
	 * The master part whose tree had the focus last, or null before either had it.
	 */
	private TreeViewerSectionPart lastFocusedPart;

	/**
	 * Builds the block in the form's body, with the master side taking about a third of the
	 * width.
	 */
	@Override
	public void createContent(IManagedForm managedForm, Composite parent) {
		super.createContent(managedForm, parent);
		sashForm.setWeights(new int[] { 30, 70 });
	}

	/**
	 * Creates the navigation and My Profiles sections, one above the other in a sash, and adds
	 * their parts to the form. The form's container must be the view.
	 */
	@Override
	protected void createMasterPart(IManagedForm managedForm, Composite parent) {
		this.managedForm = managedForm;
		FormToolkit toolkit = managedForm.getToolkit();
		IViewPart viewPart = (IViewPart) managedForm.getContainer();

		Composite master = toolkit.createComposite(parent);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 4;
		layout.marginWidth = 3;
		master.setLayout(layout);
		PulseSashForm masterSash = new PulseSashForm(toolkit, master, SWT.VERTICAL);
		masterSash.setLayoutData(new GridData(GridData.FILL_BOTH));

		SizzleSection explorerSection = new SizzleSection(masterSash, toolkit, true);
		explorerSection.setText("Explorer");
		explorerSectionPart = new ExplorerSectionPart(explorerSection, toolkit, this);
		managedForm.addPart(explorerSectionPart);

		SizzleSection myProfilesSection = new SizzleSection(masterSash, toolkit, true);
		myProfilesSection.setText("My Profiles");
		myProfilesSectionPart = new MyProfilesSectionPart(myProfilesSection, toolkit, viewPart, this);
		managedForm.addPart(myProfilesSectionPart);

		masterSash.setWeights(new int[] { 55, 45 });

		trackFocus(explorerSectionPart);
		trackFocus(myProfilesSectionPart);
		// My Profiles registers itself for drag events; a closed view must no longer hear them.
		myProfilesSectionPart.getTreeViewer().getControl().addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				GlobalDragService.removeListener(myProfilesSectionPart);
			}
		});
		selectInitialBlueprint();
	}

	/**
	 * Registers every details page under its key; the page provider maps each selected element to
	 * a key.
	 */
	@Override
	protected void registerPages(DetailsPart detailsPart) {
		blueprintPage = new BlueprintDetailsPage(explorerSectionPart);
		detailsPart.registerPage(BROWSER_PAGE, new BrowserNavigationFolderDetailsPage());
		detailsPart.registerPage(FLAT_BLUEPRINT_CATALOG_PAGE, new FlatBlueprintCatalogDetailsPage(explorerSectionPart));
		detailsPart.registerPage(TREE_BLUEPRINT_CATALOG_PAGE, new TreeBlueprintCatalogDetailsPage(explorerSectionPart));
		detailsPart.registerPage(FLAT_SOFTWARE_CATALOG_PAGE, new FlatSoftwareCatalogDetailsPage(explorerSectionPart));
		detailsPart.registerPage(TREE_SOFTWARE_CATALOG_PAGE, new TreeSoftwareCatalogDetailsPage(explorerSectionPart));
		detailsPart.registerPage(SHARED_WITH_YOU_PAGE, new SharedWithYouNavigationFolderDetailsPage(explorerSectionPart));
		detailsPart.registerPage(ACCOUNT_PAGE, new AccountNavigationFolderDetailsPage(explorerSectionPart));
		detailsPart.registerPage(GROUPS_PAGE, new GroupsNavigationFolderDetailsPage(explorerSectionPart));
		detailsPart.registerPage(NOTIFICATIONS_PAGE, new NotificationsNavigationFolderDetailsPage(explorerSectionPart));
		detailsPart.registerPage(SUPPORT_PAGE, new SupportDetailsPage());
		detailsPart.registerPage(PUBLIC_SITES_PAGE, new PublicSitesDetailsPage());
		detailsPart.registerPage(BLUEPRINT_PAGE, blueprintPage);
		detailsPart.registerPage(ORPHANED_BLUEPRINT_PAGE, new OrphanedBlueprintDetailsPage(explorerSectionPart));
		// Nothing to search on the empty page, so it turns the search box off.
		detailsPart.registerPage(EMPTY_PAGE, new EmptyDetailsPage() {
			@Override
			public void selectionChanged(IFormPart part, ISelection selection) {
				SearchUtil.getInstance().setActiveSearchCatalog(null);
			}
		});
		detailsPart.setPageProvider(new IDetailsPageProvider() {
			public Object getPageKey(Object object) {
				return getPageKeyFor(object);
			}

			public IDetailsPage getPage(Object key) {
				// Every key getPageKey gives is registered, so this is not asked for.
				return null;
			}
		});
	}

	/**
	 * The explorer adds no actions to the form's tool bar.
	 */
	@Override
	protected void createToolBarActions(IManagedForm managedForm) {
	}

	/**
	 * Returns the key of the details page for a selected element.
	 */
	private static String getPageKeyFor(Object element) {
		if (element instanceof NavigationFolder) {
			NavigationFolder folder = (NavigationFolder) element;
			NavigationFolderType type = folder.getType();
			if (NavigationFolderType.BROWSER.equals(type) || NavigationFolderType.MYPROFILES.equals(type))
				return BROWSER_PAGE;
			if (NavigationFolderType.CATALOG.equals(type))
				return getCatalogPageKey(folder.getCatalog());
			if (NavigationFolderType.SHAREDWITHYOU.equals(type))
				return SHARED_WITH_YOU_PAGE;
			if (NavigationFolderType.ACCOUNT.equals(type))
				return ACCOUNT_PAGE;
			if (NavigationFolderType.GROUPS.equals(type))
				return GROUPS_PAGE;
			if (NavigationFolderType.NOTIFICATIONS.equals(type))
				return NOTIFICATIONS_PAGE;
			if (NavigationFolderType.CUSTOM.equals(type)) {
				if (SUPPORT_PAGE.equals(folder.getCustomTypeId()))
					return SUPPORT_PAGE;
				if (PUBLIC_SITES_PAGE.equals(folder.getCustomTypeId()))
					return PUBLIC_SITES_PAGE;
			}
			return EMPTY_PAGE;
		}
		// Checked before ClientBlueprint: every profile of My Profiles, orphaned or not, has the
		// profile page.
		if (element instanceof LazyBlueprint)
			return BLUEPRINT_PAGE;
		if (element instanceof ClientBlueprint && ((ClientBlueprint) element).isOrphanedFromServer())
			return ORPHANED_BLUEPRINT_PAGE;
		return EMPTY_PAGE;
	}

	private static String getCatalogPageKey(RealmCatalog catalog) {
		if (catalog == null)
			return EMPTY_PAGE;
		RealmCatalogType type = catalog.getType();
		if (RealmCatalogType.BLUEPRINTS_FLAT.equals(type))
			return FLAT_BLUEPRINT_CATALOG_PAGE;
		if (RealmCatalogType.BLUEPRINTS_TREE.equals(type))
			return TREE_BLUEPRINT_CATALOG_PAGE;
		if (RealmCatalogType.SOFTWARE_FLAT.equals(type))
			return FLAT_SOFTWARE_CATALOG_PAGE;
		if (RealmCatalogType.SOFTWARE_TREE.equals(type))
			return TREE_SOFTWARE_CATALOG_PAGE;
		return EMPTY_PAGE;
	}

	/**
	 * Remembers the part as the last focused one whenever its tree gains the focus.
	 */
	private void trackFocus(final TreeViewerSectionPart part) {
		part.getTreeViewer().getControl().addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				lastFocusedPart = part;
			}
		});
	}

	/**
	 * Selects in My Profiles the blueprint the launcher handed over, once My Profiles shows it.
	 * Nothing happens without such a blueprint or when it does not show up in time.
	 */
	private void selectInitialBlueprint() {
		final ClientBlueprint initialSelection = ModelServices.getInstance().getInitialSelection();
		if (initialSelection == null)
			return;
		UIJob job = new UIJob(Display.getDefault(), "Select initial profile") { //$NON-NLS-1$
			private int attempts = 0;

			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				if (myProfilesSectionPart.getSection().isDisposed())
					return Status.OK_STATUS;
				LazyBlueprint match = null;
				for (LazyBlueprint candidate : ModelServices.getInstance().getBlueprintsMonitor().getBlueprints()) {
					if (initialSelection.getPrimaryID().equals(candidate.getPrimaryID())) {
						match = candidate;
						break;
					}
				}
				if (match != null) {
					myProfilesSectionPart.setSelection(match);
					if (!myProfilesSectionPart.getTreeViewer().getSelection().isEmpty())
						return Status.OK_STATUS;
				}
				if (++attempts < INITIAL_SELECTION_ATTEMPTS)
					schedule(INITIAL_SELECTION_DELAY);
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.schedule(INITIAL_SELECTION_DELAY);
	}

	/**
	 * Returns the profile details page, e.g. to open one of its tabs.
	 */
	public BlueprintDetailsPage getBlueprintPage() {
		return blueprintPage;
	}

	/**
	 * Returns the My Profiles part if its tree had the focus last of the two master trees, else
	 * null.
	 */
	public MyProfilesSectionPart getLastFocusedPart() {
		return lastFocusedPart == myProfilesSectionPart ? myProfilesSectionPart : null;
	}

	/**
	 * Shows the details of the navigation tree's last non-empty selection again, as after the
	 * selected profiles of My Profiles were deleted.
	 */
	public void setSelectionToExplorerSectionLastNonEmptySelection() {
		ISelection selection = explorerSectionPart.getLastNonEmptySelection();
		if (selection == null || selection.isEmpty())
			return;
		managedForm.fireSelectionChanged(explorerSectionPart, selection);
	}

	/**
	 * Forgets My Profiles' last non-empty selection, e.g. once the profiles in it are deleted.
	 */
	public void clearMyProfilesSectionLastNonEmptySelection() {
		myProfilesSectionPart.clearLastNonEmptySelection();
	}
}
