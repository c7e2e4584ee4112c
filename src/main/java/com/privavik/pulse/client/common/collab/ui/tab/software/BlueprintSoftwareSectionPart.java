/*
 * Shows a member blueprint's required software in a tree inside a form section and lets the user
 * share it, stop sharing it, add to it and remove the blueprint's update sites. setBlueprint
 * stores the blueprint and makes it the tree's input, and the section passes itself, as an
 * IBlueprintModelProvider, to its actions so they can read it back through
 * getRealmMemberBlueprint. Tree selection changes go to the share, stop-sharing and
 * related-software actions, while the update-site action is given the blueprint itself as its
 * selection. Drags start only on a capability outside the base category, and drops go to a
 * RequiredCapabilityDetailsDropAdapter.
 */
package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse.client.common.ui.PrettyTreeViewer;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.tools.explorer.ui.actions.AddFeatureFromCustomUpdateSiteAction;
import com.privavik.pulse2.tools.explorer.ui.actions.AddOptionalSoftwareAction;
import com.privavik.pulse2.tools.explorer.ui.actions.AddOptionalSoftwareFromPrettyLabelAction;
import com.privavik.pulse2.tools.explorer.ui.actions.MoveRequiredCapabilityFromBlueprintDetailsMenuAction;
import com.privavik.pulse2.tools.explorer.ui.actions.MoveRequiredCapabilityOnRealmMemberBlueprintAction.MoveDestination;
import com.privavik.pulse2.tools.explorer.ui.actions.RealmMemberBlueprintAddMenuAction;
import com.privavik.pulse2.tools.explorer.ui.actions.RemoveUpdateSitesFromRealmMemberBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.dnd.RequiredCapabilityDetailsDropAdapter;
import com.privavik.pulse2.tools.explorer.ui.model.BlueprintSoftwareComparator;
import com.privavik.pulse2.tools.explorer.ui.model.LogicalSoftwareCategory;
import com.privavik.pulse2.tools.explorer.ui.model.RealmBlueprintRequiredCapabilityTransfer;
import com.privavik.pulse2.tools.explorer.ui.providers.BlueprintSoftwareContentProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.BlueprintSoftwareLabelProvider;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The section of the Software tab: a tree of the profile's base, shared and personal software.
 * Software is shared or no longer shared from the context menu or by dragging it between the
 * Shared and Personal categories; the menu also removes the profile's own update sites. The
 * section's "Add..." drop-down adds features from update sites and the related software of the
 * selected software.
 */
public class BlueprintSoftwareSectionPart extends TreeViewerSectionPart implements IBlueprintModelProvider, IMenuListener {

	/**
	 * Set only by setBlueprint; null until then, or when the profile has no member blueprint.
	 */
	private RealmMemberBlueprint blueprint;

	/**
	 * Both sharing actions are the same class and differ only in their MoveDestination; each
	 * listens to the tree's selection.
	 */
	private MoveRequiredCapabilityFromBlueprintDetailsMenuAction shareAction;

	private MoveRequiredCapabilityFromBlueprintDetailsMenuAction stopSharingAction;

	/**
	 * Driven by the blueprint rather than by the tree selection, so it is refreshed in
	 * setBlueprint and again each time the menu opens.
	 */
	private RemoveUpdateSitesFromRealmMemberBlueprintAction removeSitesAction;

	/**
	 * Creates the section and its tree in parent.
	 */
	public BlueprintSoftwareSectionPart(Composite parent, FormToolkit toolkit) {
		// The section must exist before super is called, so it is built inline and fetched back
		// with getSection.
		super(new SizzleSection(parent, toolkit, true));
		SizzleSection section = getSection();
		section.setText("Software"); //$NON-NLS-1$
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		PrettyTreeViewer treeViewer = new PrettyTreeViewer(section, SWT.SINGLE | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL);
		// The inherited viewer field is what setBlueprint, getSelectedCapability and isBase read,
		// so it must point at this tree.
		viewer = treeViewer;
		Tree tree = treeViewer.getTree();
		toolkit.adapt(tree);
		section.setClient(tree);
		treeViewer.setContentProvider(new BlueprintSoftwareContentProvider());
		BlueprintSoftwareLabelProvider labelProvider = new BlueprintSoftwareLabelProvider(treeViewer);
		// Lets a label in the tree run the add-optional-software action, which also gets this
		// section as its blueprint source.
		labelProvider.setAction(new AddOptionalSoftwareFromPrettyLabelAction(this, this));
		treeViewer.setLabelProvider(labelProvider);
		treeViewer.setComparator(new BlueprintSoftwareComparator());
		// Every level is expanded whenever a new input is set, so all categories open fully.
		treeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);

		shareAction = new MoveRequiredCapabilityFromBlueprintDetailsMenuAction(treeViewer, this, MoveDestination.SHARED);
		stopSharingAction = new MoveRequiredCapabilityFromBlueprintDetailsMenuAction(treeViewer, this, MoveDestination.YOUR);
		treeViewer.addSelectionChangedListener(shareAction);
		treeViewer.addSelectionChangedListener(stopSharingAction);
		removeSitesAction = new RemoveUpdateSitesFromRealmMemberBlueprintAction(this);

		RealmMemberBlueprintAddMenuAction addMenu = new RealmMemberBlueprintAddMenuAction();
		addMenu.addContribution(new AddFeatureFromCustomUpdateSiteAction(this, this));
		AddOptionalSoftwareAction relatedAction = new AddOptionalSoftwareAction(this, this);
		treeViewer.addSelectionChangedListener(relatedAction);
		// Starts the related-software action in its no-selection state before the user has clicked
		// anything.
		relatedAction.selectionChanged(StructuredSelection.EMPTY);
		addMenu.addContribution(relatedAction);
		section.getToolBarManager().add(addMenu);
		// Forces the toolbar to rebuild so the new drop-down appears.
		section.getToolBarManager().update(true);

		MenuManager menuManager = new MenuManager();
		// The menu is emptied before each showing, so menuAboutToShow adds its three items fresh
		// instead of piling them up.
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(this);
		tree.setMenu(menuManager.createContextMenu(tree));

		// capabilities are dragged within the tree, from Personal to Shared software and back
		treeViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { RealmBlueprintRequiredCapabilityTransfer.getInstance() },
				new DragSourceAdapter() {
					@Override
					public void dragStart(DragSourceEvent event) {
						Object item = getSelectedCapability();
						// Cancels the drag unless a capability is selected and it is not base
						// software, such as one whose parent category has index 0.
						event.doit = item != null && !isBase((RealmBlueprintRequiredCapability) item);
					}

					@Override
					public void dragSetData(DragSourceEvent event) {
						// Can be null if the selection changed since dragStart.
						event.data = getSelectedCapability();
					}
				});
		treeViewer.addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, new Transfer[] { RealmBlueprintRequiredCapabilityTransfer.getInstance() },
				new RequiredCapabilityDetailsDropAdapter(treeViewer, this));
	}

	/**
	 * Shows the software of the member blueprint; null shows an empty tree.
	 */
	public void setBlueprint(RealmMemberBlueprint blueprint) {
		this.blueprint = blueprint;
		viewer.setInput(blueprint);
		// A null blueprint gives the action an empty selection.
		removeSitesAction.selectionChanged(blueprint == null ? StructuredSelection.EMPTY : new StructuredSelection(blueprint));
	}

	/**
	 * Returns the member blueprint the tree shows, or null.
	 */
	public RealmMemberBlueprint getRealmMemberBlueprint() {
		return blueprint;
	}

	/**
	 * Fills the context menu: share, stop sharing, remove update sites.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		manager.add(shareAction);
		manager.add(stopSharingAction);
		manager.add(new Separator());
		// the profile's sites may have changed since the profile was shown
		removeSitesAction.selectionChanged(blueprint == null ? StructuredSelection.EMPTY : new StructuredSelection(blueprint));
		manager.add(removeSitesAction);
	}

	private Object getSelectedCapability() {
		// The tree is SWT.SINGLE, so the first element is the only one.
		Object item = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
		if (item instanceof LightweightTreeWrapper) {
			// Tree items may be wrapped; the wrapper's model is the capability itself.
			item = ((LightweightTreeWrapper) item).getModel();
		}
		return item instanceof RealmBlueprintRequiredCapability ? item : null;
	}

	private boolean isBase(RealmBlueprintRequiredCapability capability) {
		// Needs the content provider set in the constructor, since the cast fails for any other
		// provider.
		Object parent = ((BlueprintSoftwareContentProvider) viewer.getContentProvider()).getParent(capability);
		// A parent category with index 0 gives true, a parent that is not a
		// LogicalSoftwareCategory also gives true, and a category with index 1 gives false.
		return !(parent instanceof LogicalSoftwareCategory) || ((LogicalSoftwareCategory) parent).getIndex() == 0;
	}
}
