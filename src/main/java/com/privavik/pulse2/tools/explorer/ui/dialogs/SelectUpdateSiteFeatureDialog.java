/*
 * Shows the current user's update sites as a checkbox tree of categories and installable units so
 * the user can pick features to add. When a blueprint is given, units matching its p2 requirements
 * are checked in advance, and that state becomes the baseline. The OK button enables only once the
 * checked set differs from the baseline. Each finished site load reruns that preset. User checks
 * spread down into subtrees, and the gray-check methods then rebuild each ancestor's checked and
 * grayed state from its filtered children. okPressed keeps a copy of the final checks for
 * getCheckedItems.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.common.ui.PulseSorter;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSiteCategory;
import com.privavik.pulse2.common.ui.providers.CustomUpdateSitesContentProvider;
import com.privavik.pulse2.common.ui.providers.IUpdateSiteLoadListener;
import com.privavik.pulse2.common.ui.providers.InstallableUnitsFeatureFilter;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ExplorerP2Services;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.model.UpdateSiteFeature;
import com.privavik.pulse2.tools.explorer.ui.providers.CustomUpdateSitesLabelProvider;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.p2.core.Version;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;

/**
 * Registered in createDialogArea as the tree's context-menu listener and as the content provider's
 * load listener.
 */
public class SelectUpdateSiteFeatureDialog extends TitleAreaDialog implements
		IMenuListener, IUpdateSiteLoadListener {

	/**
	 * Supplies the merged requirements for the preset; when null no preset runs and
	 * initialCheckedItems stays null.
	 */
	private LazyBlueprint blueprint;
	/**
	 * Baseline written at the end of each setInitialCheckedElements run; canFinishDialog compares
	 * the live checked array against it.
	 */
	private Object[] initialCheckedItems;
	private CheckboxTreeViewer viewer;
	private Button addButton;
	private Button refreshButton;
	private Button bookmarkButton;
	private Button showURLsButton;
	private Button showIdsButton;
	private CustomUpdateSitesContentProvider contentProvider;
	private CustomUpdateSitesLabelProvider labelProvider;
	/**
	 * Copy taken in okPressed; stays null if the dialog is closed any other way.
	 */
	private Object[] checkedItems;

	/**
	 * Context-menu twins of the buttons: each action calls the same handler as its button, and
	 * updateButtonEnablement sets the enabled state of button and action together.
	 */
	private Action addAction = new Action("Add...") {

		public void run() {
			addUpdateSite();
		}

	};

	private Action refreshAction = new Action("Refresh") {

		public void run() {
			fetchFeaturesFromUpdateSite();
		}

	};

	private Action bookmarkAction = new Action("Bookmark") {

		public void run() {
			bookmarkUpdateSite();
		}

	};

	/**
	 * Check-box actions that mirror the Show check buttons; the toggle handlers copy state between
	 * the two so menu and button agree.
	 */
	private Action showURLsAction = new Action("Show URLs", IAction.AS_CHECK_BOX) {

		@Override
		public void run() {
			toggleShowURLsFromAction();
		}

	};

	private Action showIdsAction = new Action("Show Ids", IAction.AS_CHECK_BOX) {

		@Override
		public void run() {
			toggleShowIdsFromAction();
		}

	};

	public SelectUpdateSiteFeatureDialog(Shell parentShell,
			LazyBlueprint blueprint) {
		super(parentShell);
		// Adds maximize, minimize and resize to the default dialog style so the tree can be
		// enlarged.
		setShellStyle(getShellStyle() | SWT.MAX | SWT.MIN | SWT.CLOSE
				| SWT.TITLE | SWT.RESIZE);
		this.blueprint = blueprint;
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Select Features");
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// OK starts disabled; updateCheckState enables it only when the checked set differs from
		// the baseline.
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true).setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		setTitle("Select Features");
		setMessage("Check features you want to add to the profile.  You can also add a new update site or bookmark ones from other users.");
		setTitleImage(PulseExplorerActivator.getImage(
				new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.pulse.logo"));

		Composite main = new Composite(container, SWT.NONE);
		main.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		main.setLayout(new GridLayout(2, false));

		// Single selection: refresh, bookmark and updateButtonEnablement look only at the first
		// selected element.
		viewer = new CheckboxTreeViewer(main, SWT.SINGLE | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
		contentProvider = new CustomUpdateSitesContentProvider(viewer);
		// Each finished site load calls updateSiteLoaded, which reruns the preset against the
		// units that are now available.
		contentProvider.addLoadListener(this);
		viewer.setContentProvider(contentProvider);
		labelProvider = new CustomUpdateSitesLabelProvider();
		viewer.setLabelProvider(labelProvider);
		viewer.setSorter(new PulseSorter());
		// This filter also shapes the gray-check methods, which apply every viewer filter before
		// counting an element's children.
		viewer.addFilter(new InstallableUnitsFeatureFilter());
		// Two-column grid: the tree fills column one and spans five rows, one for each of the five
		// controls placed in column two.
		GridData viewerData = new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 5);
		Tree tree = viewer.getTree();
		tree.setLayoutData(viewerData);
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {

			public void selectionChanged(SelectionChangedEvent event) {
				updateButtonEnablement();
			}

		});
		viewer.addCheckStateListener(new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateCheckState(event);
			}
		});

		addButton = new Button(main, SWT.FLAT);
		addButton.setText("Add...");
		GridData addData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		addButton.setLayoutData(addData);
		addButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				addUpdateSite();
			}

		});

		bookmarkButton = new Button(main, SWT.FLAT);
		bookmarkButton.setText("Bookmark");
		GridData bookmarkData = new GridData(SWT.FILL, SWT.BEGINNING, false,
				false);
		bookmarkButton.setLayoutData(bookmarkData);
		bookmarkButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				bookmarkUpdateSite();
			}

		});

		refreshButton = new Button(main, SWT.FLAT);
		refreshButton.setText("Refresh");
		GridData refreshData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
		refreshButton.setLayoutData(refreshData);
		refreshButton.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fetchFeaturesFromUpdateSite();
			}

		});

		showURLsButton = new Button(main, SWT.CHECK);
		showURLsButton.setText("Show URLs");
		// Taking spare vertical space with END alignment pushes the two display checkboxes to the
		// bottom of the button column.
		GridData showURLsData = new GridData(SWT.FILL, SWT.END,
				false, true);
		showURLsButton.setLayoutData(showURLsData);
		// Button, label provider and action are set together so all three agree before the first
		// render.
		showURLsButton.setSelection(true);
		labelProvider.setShowURLs(true);
		showURLsAction.setChecked(true);
		showURLsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleShowURLsFromButton();
			}

		});

		showIdsButton = new Button(main, SWT.CHECK);
		showIdsButton.setText("Show Ids");
		GridData showIdsData = new GridData(SWT.FILL, SWT.END, false,
				false);
		showIdsButton.setLayoutData(showIdsData);
		showIdsButton.setSelection(false);
		labelProvider.setShowIds(false);
		showIdsAction.setChecked(false);
		showIdsButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				toggleShowIdsFromButton();
			}

		});

		MenuManager contextMenu = new MenuManager();
		contextMenu.add(new Separator("additions"));
		// The menu is emptied every time it opens, so menuAboutToShow rebuilds it; the additions
		// separator is cleared on the first showing too.
		contextMenu.setRemoveAllWhenShown(true);
		contextMenu.addMenuListener(this);
		tree.setMenu(contextMenu.createContextMenu(tree));
		// The label flags are already set, so the first render follows them.
		viewer.setInput(ModelServices.getInstance().getCurrentUser());
		// Nothing is selected yet, so refresh and bookmark start disabled.
		updateButtonEnablement();
		// Must follow setInput, because the preset reads the provider's elements for that input.
		setInitialCheckedElements();
		return container;
	}

	/**
	 * Adds the shared actions in a fixed order with separators; their enabled and checked state is
	 * whatever the handlers last set.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		manager.add(addAction);
		manager.add(bookmarkAction);
		manager.add(new Separator());
		manager.add(refreshAction);
		manager.add(new Separator());
		manager.add(showURLsAction);
		manager.add(showIdsAction);
	}

	/**
	 * Matches blueprint features against the units of already loaded sites and adds those wrappers
	 * to the current checks. It then recomputes their ancestors and stores the result as the new
	 * baseline. Because current checks are kept, checks the user made before a later site load
	 * also become part of that baseline.
	 */
	protected void setInitialCheckedElements() {
		if (blueprint == null)
			return;
		// Holds categories and wrappers from loaded sites only, without viewer filtering.
		Set<Object> potentialCheckedElements = collectAllAvailableChildren();
		Set<UpdateSiteFeature> blueprintFeatures = collectUpdateSiteFeatures(potentialCheckedElements);
		Set<Object> newCheckedElements = new HashSet<Object>();
		// Starting from the current checks keeps presets from earlier loads when another site
		// finishes.
		newCheckedElements.addAll(Arrays.asList(viewer.getCheckedElements()));
		for (UpdateSiteFeature feature : blueprintFeatures) {
			// The break stops at the first matching wrapper in the set's iteration order, so a
			// unit shown under two sites or categories gets only one wrapper checked per feature.
			for (Object element : potentialCheckedElements) {
				if (!(element instanceof LightweightTreeWrapper)) {
					continue;
				}
				LightweightTreeWrapper treeWrapper = (LightweightTreeWrapper) element;
				Object model = treeWrapper.getModel();
				if (!(model instanceof IInstallableUnit))
					continue;
				IInstallableUnit unit = (IInstallableUnit) model;
				String id = unit.getId();
				if (id == null)
					continue;
				Version version = unit.getVersion();
				if (version == null)
					continue;
				String featureVersionRange = feature.getVersionRange();
				if (featureVersionRange == null)
					continue;
				if (!id.equals(feature.getName()))
					continue;
				// Example: a feature named a.b with version 1.5.0 matches a unit a.b whose version
				// prints as 1.5.0, but not a.b at 1.5.1.
				if (!featureVersionRange.equals(version.toString()))
					continue;
				newCheckedElements.add(treeWrapper);
				break;
			}
		}
		viewer.setCheckedElements(newCheckedElements.toArray());
		// Leaves are checked first so that each parent's recomputation counts them; each parent
		// then works out its own state and walks upward.
		for (Object element : newCheckedElements) {
			if (element instanceof LightweightTreeWrapper) {
				LightweightTreeWrapper treeWrapper = (LightweightTreeWrapper) element;
				Object parent = treeWrapper.getParent();
				grayCheckParent(parent);
			}
		}
		// Read back from the viewer so the baseline also holds the ancestors checked by the
		// recomputation.
		initialCheckedItems = viewer.getCheckedElements();
	}

	/**
	 * Reruns the whole preset, not just the loaded site, so every load replaces the baseline.
	 */
	public void updateSiteLoaded(Object object) {
		setInitialCheckedElements();
	}

	/**
	 * Null when no blueprint was given.
	 */
	public Object[] getInitialCheckedItems() {
		return initialCheckedItems;
	}

	/**
	 * Recomputes recurseElement from its filtered children, descending into children that have
	 * children of their own, then walks up through its parents. Example: three visible children
	 * with one checked gives some true and all false, so the element is checked and grayed. With
	 * all three checked it is checked and not grayed.
	 */
	private void grayCheckParent(Object recurseElement) {
		Object[] children = contentProvider.getChildren(recurseElement);
		ViewerFilter[] filters = viewer.getFilters();
		// Filtering keeps hidden children from affecting the parent, so the state matches what the
		// user can see.
		for (int i = 0; i < filters.length; i++) {
			children = filters[i].filter(viewer, recurseElement, children);
		}
		boolean all = true;
		boolean some = false;
		for (int i = 0; i < children.length; i++) {
			Object element = children[i];
			boolean checked = viewer.getChecked(element);
			all &= checked;
			if (checked) {
				some = true;
			}
			if (contentProvider.hasChildren(element)) {
				grayCheckParent(element);
			}
		}
		// Grayed when some but not all children are checked; checked when any child is. With no
		// visible children, the element ends up unchecked and not grayed.
		viewer.setGrayed(recurseElement, some && !all);
		viewer.setChecked(recurseElement, some);
		// Only categories and wrappers expose a parent here; any other element, such as a site,
		// ends the upward walk.
		if (recurseElement instanceof CustomUpdateSiteCategory) {
			Object parent = ((CustomUpdateSiteCategory) recurseElement)
					.getParent();
			grayCheckParentUp(parent);
		}
		if (recurseElement instanceof LightweightTreeWrapper) {
			Object parent = ((LightweightTreeWrapper) recurseElement)
					.getParent();
			grayCheckParentUp(parent);
		}
	}

	/**
	 * Same tally as grayCheckParent but one level only, without descending, repeated upward until
	 * an element is neither a category nor a wrapper.
	 */
	private void grayCheckParentUp(Object recurseElement) {
		Object[] children = contentProvider.getChildren(recurseElement);
		ViewerFilter[] filters = viewer.getFilters();
		for (int i = 0; i < filters.length; i++) {
			children = filters[i].filter(viewer, recurseElement, children);
		}
		boolean all = true;
		boolean some = false;
		for (int i = 0; i < children.length; i++) {
			Object element = children[i];
			boolean checked = viewer.getChecked(element);
			all &= checked;
			if (checked) {
				some = true;
			}
		}
		viewer.setGrayed(recurseElement, some && !all);
		viewer.setChecked(recurseElement, some);
		if (recurseElement instanceof CustomUpdateSiteCategory) {
			Object parent = ((CustomUpdateSiteCategory) recurseElement)
					.getParent();
			grayCheckParentUp(parent);
		}
		if (recurseElement instanceof LightweightTreeWrapper) {
			Object parent = ((LightweightTreeWrapper) recurseElement)
					.getParent();
			grayCheckParentUp(parent);
		}
	}

	/**
	 * Gathers every descendant of each top-level site whose repository ExplorerP2Services reports
	 * as loaded. Sites still loading add nothing until their load notification reruns the preset.
	 */
	private Set<Object> collectAllAvailableChildren() {
		Set<Object> result = new HashSet<Object>();
		Object[] updateSites = contentProvider.getElements(viewer.getInput());
		for (int i = 0; i < updateSites.length; i++) {
			Object updateSite = updateSites[i];
			// Top-level elements that are not sites are skipped.
			if (!(updateSite instanceof RealmUpdateSite))
				continue;
			RealmUpdateSite site = (RealmUpdateSite) updateSite;
			URI uri = site.getUpdateSite().getURI();
			if (!ExplorerP2Services.getInstance().hasLoadedRepository(uri)) {
				continue;
			}
			collectChildren(site, result);
		}
		return result;
	}

	/**
	 * Depth-first walk over unfiltered children; the set keeps an element reached twice only once.
	 */
	private void collectChildren(Object element, Set<Object> result) {
		Object[] children = contentProvider.getChildren(element);
		for (int i = 0; i < children.length; i++) {
			Object child = children[i];
			result.add(child);
			if (contentProvider.hasChildren(child)) {
				collectChildren(child, result);
			}
		}
	}

	/**
	 * Returns the profile's p2 unit requirements, each with the version of the available units it
	 * accepts, as setInitialCheckedElements compares them.
	 */
	private Set<UpdateSiteFeature> collectUpdateSiteFeatures(Set<Object> available) {
		Set<UpdateSiteFeature> features = new HashSet<UpdateSiteFeature>();
		// Only requirements that are required capabilities in the p2 installable-unit namespace
		// are considered.
		for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements(false)) {
			if (!(requirement instanceof ClientBlueprintRequiredCapability))
				continue;
			ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) requirement;
			if (!"org.eclipse.equinox.p2.iu".equals(capability.getNamespace()))
				continue;
			// A feature is added for each available unit whose id equals the requirement name and
			// whose version the range includes. Example: a range from 1.0 up to but excluding 2.0,
			// with units at 1.0.0, 1.5.0 and 2.0.0, yields features for 1.0.0 and 1.5.0, so both
			// are preset.
			for (Object element : available) {
				// Elements that are not wrappers, such as categories, give a null model and fail
				// the instanceof test.
				Object model = element instanceof LightweightTreeWrapper ? ((LightweightTreeWrapper) element).getModel() : null;
				if (model instanceof IInstallableUnit && capability.getName().equals(((IInstallableUnit) model).getId())
						&& capability.getOmniRange().isIncluded(((IInstallableUnit) model).getVersion()))
					features.add(new UpdateSiteFeature(capability.getName(), ((IInstallableUnit) model).getVersion().toString()));
			}
		}
		return features;
	}

	/**
	 * Pushes a user's check down into the element's subtree, recomputes the ancestors, then
	 * re-evaluates OK. Sites sit at the top level, so they get no upward pass.
	 */
	protected void updateCheckState(CheckStateChangedEvent event) {
		Object element = event.getElement();
		if (element instanceof RealmUpdateSite) {
			viewer.setSubtreeChecked(element, event.getChecked());
			viewer.setGrayed(element, false);
		}
		if (element instanceof CustomUpdateSiteCategory) {
			CustomUpdateSiteCategory category = (CustomUpdateSiteCategory) element;
			viewer.setSubtreeChecked(category, event.getChecked());
			viewer.setGrayed(category, false);
			// Recomputes from the category's parent down through its siblings and then upward, so
			// the whole branch reflects the change.
			grayCheckParent(event, category.getParent());
		}
		if (element instanceof LightweightTreeWrapper) {
			LightweightTreeWrapper treeWrapper = (LightweightTreeWrapper) element;
			// A wrapper with children is handled like a category; a leaf keeps only its own new
			// check before the parent pass.
			if (contentProvider.hasChildren(treeWrapper)) {
				viewer.setSubtreeChecked(treeWrapper, event.getChecked());
				viewer.setGrayed(treeWrapper, false);
			}
			grayCheckParent(event, treeWrapper.getParent());
		}
		Button okButton = getButton(IDialogConstants.OK_ID);
		// Example: with no blueprint the baseline is null, Arrays.equals with null and any array
		// is false, and OK enables on the first check change.
		okButton.setEnabled(canFinishDialog());
	}

	/**
	 * Element-by-element comparison: unchecking an item that was just checked restores the
	 * baseline array and disables OK again, as long as the viewer reports elements in the same
	 * order.
	 */
	private boolean canFinishDialog() {
		return !Arrays.equals(initialCheckedItems, viewer.getCheckedElements());
	}

	/**
	 * Same tally and walk as grayCheckParent(Object), used on the path that starts from a user
	 * check.
	 */
	private void grayCheckParent(CheckStateChangedEvent event,
			Object recurseElement) {
		Object[] children = contentProvider.getChildren(recurseElement);
		ViewerFilter[] filters = viewer.getFilters();
		for (int i = 0; i < filters.length; i++) {
			children = filters[i].filter(viewer, recurseElement, children);
		}
		boolean all = true;
		boolean some = false;
		for (int i = 0; i < children.length; i++) {
			Object element = children[i];
			boolean checked = viewer.getChecked(element);
			all &= checked;
			if (checked) {
				some = true;
			}
			if (contentProvider.hasChildren(element)) {
				grayCheckParent(event, element);
			}
		}
		viewer.setGrayed(recurseElement, some && !all);
		viewer.setChecked(recurseElement, some);
		if (recurseElement instanceof CustomUpdateSiteCategory) {
			Object parent = ((CustomUpdateSiteCategory) recurseElement)
					.getParent();
			grayCheckParentUp(event, parent);
		}
		if (recurseElement instanceof LightweightTreeWrapper) {
			Object parent = ((LightweightTreeWrapper) recurseElement)
					.getParent();
			grayCheckParentUp(event, parent);
		}
	}

	/**
	 * Same one-level upward recomputation as grayCheckParentUp(Object), used on the path that
	 * starts from a user check.
	 */
	private void grayCheckParentUp(CheckStateChangedEvent event,
			Object recurseElement) {
		Object[] children = contentProvider.getChildren(recurseElement);
		ViewerFilter[] filters = viewer.getFilters();
		for (int i = 0; i < filters.length; i++) {
			children = filters[i].filter(viewer, recurseElement, children);
		}
		boolean all = true;
		boolean some = false;
		for (int i = 0; i < children.length; i++) {
			Object element = children[i];
			boolean checked = viewer.getChecked(element);
			all &= checked;
			if (checked) {
				some = true;
			}
		}
		viewer.setGrayed(recurseElement, some && !all);
		viewer.setChecked(recurseElement, some);
		if (recurseElement instanceof CustomUpdateSiteCategory) {
			Object parent = ((CustomUpdateSiteCategory) recurseElement)
					.getParent();
			grayCheckParentUp(event, parent);
		}
		if (recurseElement instanceof LightweightTreeWrapper) {
			Object parent = ((LightweightTreeWrapper) recurseElement)
					.getParent();
			grayCheckParentUp(event, parent);
		}
	}

	/**
	 * Refresh needs a selected site. Bookmark also needs that site to be missing from the user's
	 * favorites, where a null favorites set counts as empty.
	 */
	protected void updateButtonEnablement() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		boolean updateSiteSelected = !selection.isEmpty()
				&& selection.getFirstElement() instanceof RealmUpdateSite;

		refreshButton.setEnabled(updateSiteSelected);
		refreshAction.setEnabled(updateSiteSelected);
		RealmUpdateSiteSet userFavoritesSites = ModelServices.getInstance()
				.getCurrentUser().getFavoriteUpdateSites();
		boolean canBookmark = updateSiteSelected
				&& (userFavoritesSites == null || !userFavoritesSites
						.getUpdateSites().contains(selection.getFirstElement()));
		bookmarkButton.setEnabled(canBookmark);
		bookmarkAction.setEnabled(canBookmark);
	}

	/**
	 * Button to action: copies the button state into the menu action, updates the label flag and
	 * refreshes so every row is relabelled.
	 */
	protected void toggleShowURLsFromButton() {
		boolean checked = showURLsButton.getSelection();
		showURLsAction.setChecked(checked);
		labelProvider.setShowURLs(checked);
		viewer.refresh();
	}

	/**
	 * Action to button: the reverse direction, so both controls stay in step.
	 */
	protected void toggleShowURLsFromAction() {
		boolean checked = showURLsAction.isChecked();
		showURLsButton.setSelection(checked);
		labelProvider.setShowURLs(checked);
		viewer.refresh();
	}

	protected void toggleShowIdsFromButton() {
		boolean checked = showIdsButton.getSelection();
		showIdsAction.setChecked(checked);
		labelProvider.setShowIds(checked);
		viewer.refresh();
	}

	protected void toggleShowIdsFromAction() {
		boolean checked = showIdsAction.isChecked();
		showIdsButton.setSelection(checked);
		labelProvider.setShowIds(checked);
		viewer.refresh();
	}

	protected void okPressed() {
		// Taken before super.okPressed closes the dialog, because the viewer's widgets are gone
		// afterward.
		checkedItems = viewer.getCheckedElements();
		super.okPressed();
	}

	/**
	 * Bookmarks the selected site unless it is already a favorite. A failure is logged and no
	 * confirmation is shown; the tree is refreshed either way.
	 */
	protected void bookmarkUpdateSite() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		Object selectedElement = selection.getFirstElement();
		if (!(selectedElement instanceof RealmUpdateSite))
			return;
		RealmUpdateSite site = (RealmUpdateSite) selectedElement;
		RealmUpdateSiteSet userFavoritesSites = ModelServices.getInstance()
				.getCurrentUser().getFavoriteUpdateSites();
		if (userFavoritesSites != null
				&& userFavoritesSites.getUpdateSites().contains(site)) {
			return;
		}
		boolean added = true;
		try {
			ModelServices.getInstance().addFavoriteUpdateSite(site.getName(),
					site.getUpdateSite().getURI());
		} catch (Exception e) {
			added = false;
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.dialogs")
					.log(Level.SEVERE, "Error bookmarking update site ({0}): {1}",
							new Object[] { site.getName(),
									e.getLocalizedMessage() });
		}
		if (added) {
			MessageDialog.openInformation(getShell(), "Bookmark Added", site.getName()
					+ " has been added to your personal list of update sites.");
		}
		viewer.refresh();
	}

	/**
	 * Opens the new-site dialog and, on OK, stores the entered name and URL as a favorite. If
	 * parsing the URL or storing the site throws, the error is logged, site stays null and nothing
	 * is expanded.
	 */
	protected void addUpdateSite() {
		NewCustomUpdateSiteDialog dialog = new NewCustomUpdateSiteDialog(
				getShell());
		if (dialog.open() == NewCustomUpdateSiteDialog.OK) {
			String name = dialog.getName();
			String url = dialog.getURL();
			RealmUpdateSite site = null;
			try {
				site = ModelServices.getInstance().addFavoriteUpdateSite(name,
						URIUtil.fromString(url));
			} catch (Exception e) {
				Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.dialogs")
						.log(Level.SEVERE, "Error adding update site ({0}): {1}",
								new Object[] { url, e.getLocalizedMessage() });
			}
			// Refresh runs whether or not the add succeeded.
			viewer.refresh();
			if (site != null) {
				// Expanding shows the new site's contents at once.
				viewer.setExpandedState(site, true);
			}
		}
	}

	/**
	 * Reloads the selected site's repository. A ProvisionException is logged, and the tree is
	 * still refreshed and the site expanded.
	 */
	protected void fetchFeaturesFromUpdateSite() {
		IStructuredSelection selection = (IStructuredSelection) viewer
				.getSelection();
		Object selectedElement = selection.getFirstElement();
		if (!(selectedElement instanceof RealmUpdateSite))
			return;
		RealmUpdateSite site = (RealmUpdateSite) selectedElement;
		try {
			ExplorerP2Services.getInstance().refreshUpdateSite(site);
		} catch (ProvisionException e) {
			Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.dialogs")
					.log(Level.SEVERE, "Error refreshing update site ({0}): {1}",
							new Object[] { site.getName(),
									e.getLocalizedMessage() });
		}
		viewer.refresh();
		viewer.setExpandedState(site, true);
	}

	protected Point getInitialSize() {
		// Fixed 500 by 500 starting size; the resize style lets the user change it.
		return new Point(500, 500);
	}

	/**
	 * Null until OK is pressed.
	 */
	public Object[] getCheckedItems() {
		return checkedItems;
	}

}
