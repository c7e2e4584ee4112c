/*
 * Builds and runs a tree section that shows the current user's lazy blueprints and groups, with a
 * toolbar, a context menu, drag-and-drop and the workbench Delete handler. The constructor wires
 * things in a fixed order. It creates the tree and a guarded viewer, then the selection and focus
 * listeners, drop targets and a move-only drag source, then the actions, the content provider, the
 * toolbar and menu, and sets the input last. Each selection change is stored as the last non-empty
 * selection and forwarded to the managed form. Global drag events set a realm highlight on the
 * label provider. A user change reloads the input, and a background job restores the selected
 * blueprint once the content provider reports a new sync time.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.IUserChangedListener;
import com.privavik.pulse.client.common.collab.ui.Separator12;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.GlobalDragService;
import com.privavik.pulse2.tools.explorer.ui.IGlobalDragListener;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.actions.AboutPulseAction;
import com.privavik.pulse2.tools.explorer.ui.actions.AcceptInviteAction;
import com.privavik.pulse2.tools.explorer.ui.actions.AssignBlueprintGroupAction;
import com.privavik.pulse2.tools.explorer.ui.actions.DeleteLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.DuplicateLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.NewLazyBlueprintGroupAction;
import com.privavik.pulse2.tools.explorer.ui.actions.OpenPreferencesAction;
import com.privavik.pulse2.tools.explorer.ui.actions.ReinstallAndRunLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.RenameLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.RunLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.RunLazyBlueprintWithoutUpdateAction;
import com.privavik.pulse2.tools.explorer.ui.actions.UninstallLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.dnd.ClientBlueprintRequirementDropAdapter;
import com.privavik.pulse2.tools.explorer.ui.dnd.InstallableUnitDropAdapter;
import com.privavik.pulse2.tools.explorer.ui.dnd.LazyBlueprintDragListener;
import com.privavik.pulse2.tools.explorer.ui.dnd.LazyBlueprintDropAdapter;
import com.privavik.pulse2.tools.explorer.ui.dnd.RealmBlueprintDropAdapter;
import com.privavik.pulse2.tools.explorer.ui.dnd.RealmCustomizedBlueprintDropAdapter;
import com.privavik.pulse2.tools.explorer.ui.dnd.SoftwareDropAdapter;
import com.privavik.pulse2.tools.explorer.ui.model.InstallableUnitTransfer;
import com.privavik.pulse2.tools.explorer.ui.model.LightweightTreeWrapperTransfer;
import com.privavik.pulse2.tools.explorer.ui.model.RealmBlueprintRequiredCapabilityTransfer;
import com.privavik.pulse2.tools.explorer.ui.model.RealmBlueprintTransfer;
import com.privavik.pulse2.tools.explorer.ui.model.RealmCustomizedBlueprintTransfer;
import com.privavik.pulse2.tools.explorer.ui.model.RealmSoftwareTransfer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.util.DelegatingDropAdapter;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Acts as the menu listener that fills its context menu on every show, as a global drag listener
 * for realm highlighting, and as a user-changed listener for reloads; the viewer field it assigns
 * comes from the superclass chain.
 */
public class MyProfilesSectionPart extends TreeViewerSectionPart implements
        IMenuListener, IGlobalDragListener, IUserChangedListener {
    private final DeleteLazyBlueprintAction deleteAction;
    /**
     * Workbench Delete action for this window that borrows deleteAction's text and images; it is
     * disposed in dispose().
     */
    private final ActionFactory.IWorkbenchAction globalDeleteAction;

    private final RenameLazyBlueprintAction renameAction;

    private final DuplicateLazyBlueprintAction duplicateAction;

    private final RunLazyBlueprintAction runAction;

    private final RunLazyBlueprintWithoutUpdateAction runAsIsAction;

    private final ReinstallAndRunLazyBlueprintAction repairAction;

    private final AboutPulseAction aboutPulseAction;

    private final OpenPreferencesAction openPreferencesAction;

    private final NewLazyBlueprintGroupAction newGroupAction;

    private final AssignBlueprintGroupAction assignGroupAction;

    private final AcceptInviteAction acceptInviteAction;

    /**
     * Last value sent to the managed form, compared by identity with lastNonEmptySelection to
     * suppress repeat events; setupDefaultSelection stores a bare element here instead of an
     * ISelection.
     */
    protected Object lastSelection = null;

    /**
     * Latch so that setupDefaultSelection runs its body at most once per instance.
     */
    private boolean setDefault;

    private final IViewPart view;

    private MyProfilesLabelProvider labelProvider;

    /**
     * Most recent non-empty viewer selection; null until one is seen or after
     * clearLastNonEmptySelection.
     */
    private ISelection lastNonEmptySelection;

    private UninstallLazyBlueprintAction uninstallAction;

    /**
     * Owner passed to several actions and asked by attemptToReselectBlueprint which part last had
     * focus.
     */
    protected final PulseExplorerMasterDetails masterDetails;

    /**
     * Order matters here: runAction must exist before the content provider is built, and every
     * action must exist before it is registered as a selection listener; the input is set only
     * after all listeners, drop support and menus are attached.
     */
    public MyProfilesSectionPart(final SizzleSection section,
            FormToolkit toolkit, IViewPart viewPart,
            final PulseExplorerMasterDetails masterDetails) {
        super(section);
        this.view = viewPart;
        this.masterDetails = masterDetails;

        Composite client = toolkit.createComposite(section, SWT.NULL);
        GridLayout glayout = new GridLayout();
        glayout.marginHeight = 0;
        glayout.marginWidth = 0;
        glayout.marginBottom = 2;
        glayout.verticalSpacing = 0;
        client.setLayout(glayout);
        toolkit.paintBordersFor(client);
        section.setClient(client);

        // Registers this part for the dragStarting and dragStopped callbacks used to highlight a
        // realm.
        GlobalDragService.addListener(this);

        // The toolkit's border style is cleared only while the tree is created, so the tree gets
        // no form border; the finally block restores it even if creation throws, so later widgets
        // from the shared toolkit keep the original style.
        int originalStyle = toolkit.getBorderStyle();
        toolkit.setBorderStyle(SWT.NULL);
        Tree tree;
        try {
            tree = toolkit
                    .createTree(client, SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI
                            | SWT.FULL_SELECTION);
        } finally {
            toolkit.setBorderStyle(originalStyle);
        }
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Hints of 150 pixels set the preferred size; grabbing on both axes still lets the tree
        // fill any extra space.
        gd.widthHint = 150;
        gd.heightHint = 150;
        tree.setLayoutData(gd);
        // Viewer subclass with a reentrancy flag: while a refresh or setExpanded call is running,
        // any nested refresh or setExpanded returns at once, so a refresh started from inside
        // another is dropped instead of recursing.
        viewer = new TreeViewer(tree) {

            boolean refreshing = false;

            @Override
            public void refresh() {
                if (refreshing) {
                    return;
                }
                refreshing = true;
                super.refresh();
                refreshing = false;
            }

            @Override
            public void refresh(boolean updateLabels) {
                if (refreshing) {
                    return;
                }
                refreshing = true;
                super.refresh(updateLabels);
                refreshing = false;
            }

            @Override
            protected void setExpanded(Item node, boolean expand) {
                // Expansion shares the same flag, so an expansion requested during a refresh is
                // ignored, and a refresh requested during an expansion is dropped too.
                if (refreshing) {
                    return;
                }
                refreshing = true;
                super.setExpanded(node, expand);
                refreshing = false;
            }
        };
        // Hash lookup speeds up mapping elements to tree items for setSelection and
        // setExpandedElements; elements must then have consistent equals and hashCode.
        viewer.setUseHashlookup(true);
        labelProvider = new MyProfilesLabelProvider(tree, toolkit);
        viewer.setLabelProvider(labelProvider);
        viewer.setComparator(new MyProfilesViewerComparator());

        viewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                // updateSelection ignores empty selections, so clearing the selection keeps the
                // previous non-empty one stored.
                updateSelection(event.getSelection());

                // Fires only when nothing has been sent yet or the stored non-empty selection
                // differs by identity from the last one sent. For example, selecting A stores A's
                // selection and fires; clicking empty space then stores nothing new, so no event
                // fires and the form keeps showing A.
                boolean modified = lastSelection == null
                        || (lastSelection != getLastNonEmptySelection());
                if (modified) {
                    getManagedForm().fireSelectionChanged(
                            MyProfilesSectionPart.this,
                            getLastNonEmptySelection());
                    lastSelection = getLastNonEmptySelection();
                }
            }
        });

        // The workbench Delete command goes to deleteAction only while the tree has focus.
        viewer.getTree().addFocusListener(new FocusListener() {
            public void focusLost(FocusEvent e) {
                updateGlobalActions(false);
            }

            public void focusGained(FocusEvent e) {
                updateGlobalActions(true);
            }
        });

        // register drop adapters
        Transfer[] transfers = new Transfer[] {
                LocalSelectionTransfer.getTransfer(),
                RealmBlueprintTransfer.getInstance(),
                RealmCustomizedBlueprintTransfer.getInstance(),
                RealmSoftwareTransfer.getInstance(),
                InstallableUnitTransfer.getInstance(),
                RealmBlueprintRequiredCapabilityTransfer.getInstance(),
                LightweightTreeWrapperTransfer.getInstance() };
        // The delegating adapter passes each drop event to a registered listener whose transfer
        // supports the current data type, so each adapter handles only its own kinds of dragged
        // data.
        DelegatingDropAdapter adapter = new DelegatingDropAdapter();
        adapter.addDropTargetListener(new LazyBlueprintDropAdapter(viewer));
        adapter.addDropTargetListener(new RealmBlueprintDropAdapter(viewer));
        adapter.addDropTargetListener(new RealmCustomizedBlueprintDropAdapter(
                viewer));
        adapter.addDropTargetListener(new SoftwareDropAdapter(viewer));
        adapter.addDropTargetListener(new InstallableUnitDropAdapter(viewer));
        adapter.addDropTargetListener(new ClientBlueprintRequirementDropAdapter(
                viewer));

        // Drops accept move, copy or link, while the drag source below offers only move with the
        // local-selection transfer.
        viewer.addDropSupport(DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK,
                transfers, adapter);

        // register drag listener
        DragSource source = new DragSource(viewer.getTree(), DND.DROP_MOVE);
        source.setTransfer(new Transfer[] { LocalSelectionTransfer
                .getTransfer() });
        source.addDragListener(new LazyBlueprintDragListener(viewer));

        // Actions that depend on the selection start disabled and get their state from the
        // selection listeners attached further down; newGroupAction and acceptInviteAction start
        // enabled and are not registered as listeners here.
        deleteAction = new DeleteLazyBlueprintAction(viewer, masterDetails);
        deleteAction.setEnabled(false);

        uninstallAction = new UninstallLazyBlueprintAction(getSection()
                .getShell());
        uninstallAction.setEnabled(false);

        // Created for this view's workbench window and given deleteAction's text and images so the
        // two look the same.
        globalDeleteAction = ActionFactory.DELETE.create(view.getViewSite()
                .getWorkbenchWindow());
        globalDeleteAction.setImageDescriptor(deleteAction
                .getImageDescriptor());
        globalDeleteAction.setText(deleteAction.getText());
        globalDeleteAction.setDisabledImageDescriptor(deleteAction
                .getDisabledImageDescriptor());

        renameAction = new RenameLazyBlueprintAction(section.getShell(),
                masterDetails);
        renameAction.setEnabled(false);

        duplicateAction = new DuplicateLazyBlueprintAction();
        duplicateAction.setEnabled(false);

        runAction = new RunLazyBlueprintAction();
        runAction.setEnabled(false);

        runAsIsAction = new RunLazyBlueprintWithoutUpdateAction(masterDetails);
        runAsIsAction.setEnabled(false);

        repairAction = new ReinstallAndRunLazyBlueprintAction(masterDetails);
        repairAction.setEnabled(false);
        
        newGroupAction = new NewLazyBlueprintGroupAction(getSection()
                .getShell());
        newGroupAction.setEnabled(true);
        
        assignGroupAction = new AssignBlueprintGroupAction(getSection()
                .getShell());
        assignGroupAction.setEnabled(false);

        acceptInviteAction = new AcceptInviteAction(getSection().getShell());
        acceptInviteAction.setEnabled(true);
        
        // The content provider is handed runAction, which is why runAction is built before this
        // line.
        viewer.setContentProvider(new MyProfilesContentProvider(runAction));

        // The About action is built only when this property is true in the system-override scope,
        // defaulting to true; otherwise the field stays null.
        if (PropertyServices
                .getProperty("com.privavik.pulse.explorer.capability.about.action", //$NON-NLS-1$
                        new SystemOverrideScope(), true))
            aboutPulseAction = new AboutPulseAction();
        else
            aboutPulseAction = null;
        openPreferencesAction = new OpenPreferencesAction();

        // Toolbar order is new group, accept invite, run, then delete and uninstall, with
        // separators between the first three groups.
        ToolBarManager tbManager = section.getToolBarManager();

        tbManager.add(newGroupAction);
        Separator12.addSeparator(tbManager);
        tbManager.add(acceptInviteAction);
        Separator12.addSeparator(tbManager);
        tbManager.add(runAction);
        Separator12.addSeparator(tbManager);
        tbManager.add(deleteAction);
        tbManager.add(uninstallAction);

        // Forces the toolbar to rebuild its items now that all of them are added.
        tbManager.update(true);

        // Each registered action receives every selection change to update its own enablement or
        // target.
        viewer.addSelectionChangedListener(runAction);
        viewer.addSelectionChangedListener(runAsIsAction);
        viewer.addSelectionChangedListener(repairAction);
        viewer.addSelectionChangedListener(duplicateAction);
        viewer.addSelectionChangedListener(deleteAction);
        viewer.addSelectionChangedListener(uninstallAction);
        viewer.addSelectionChangedListener(renameAction);
        viewer.addSelectionChangedListener(assignGroupAction);

        // attach the context menu manager
        MenuManager manager = new MenuManager();
        manager.add(new Separator("additions")); //$NON-NLS-1$
        // With remove-all-when-shown, the manager is emptied before each display and
        // menuAboutToShow rebuilds its entries every time.
        manager.setRemoveAllWhenShown(true);
        manager.addMenuListener(this);
        tree.setMenu(manager.createContextMenu(tree));

        // The current user becomes the tree input, so the content provider builds the whole tree
        // from that user.
        viewer.setInput(CommonCollabUIServices.getInstance().getUser());
        // expand all realms
        viewer.setExpandedElements(ModelServices.getInstance()
                .getAllAvailableRealms().toArray());

        CommonCollabUIServices.getInstance().addUserChangedListener(this);

        getSection().childrenUpdated();
    }

    protected ISelection getLastNonEmptySelection() {
        return this.lastNonEmptySelection;
    }

    /**
     * Clears the stored selection and returns null as the value of the assignment.
     */
    protected ISelection clearLastNonEmptySelection() {
        return this.lastNonEmptySelection = null;
    }

    /**
     * Precondition: newSelection is not null, since isEmpty is called on it directly.
     */
    protected void updateSelection(ISelection newSelection) {
        if (newSelection.isEmpty())
            return;
        this.lastNonEmptySelection = newSelection;
    }

    protected void updateExplorerForNewRealm() {
    }

    /**
     * true installs deleteAction as the view's handler for the workbench Delete command; false
     * clears every global handler on the view's action bars, not only Delete. updateActionBars
     * applies either change at once.
     */
    protected void updateGlobalActions(boolean slaveHasFocus) {
        IActionBars bars = view.getViewSite().getActionBars();
        if (slaveHasFocus) {
            bars.setGlobalActionHandler(ActionFactory.DELETE.getId(),
                    deleteAction);
        } else {
            bars.clearGlobalActionHandlers();
        }
        bars.updateActionBars();
    }

    public Object getLastSelection() {
        return lastSelection;
    }

    /**
     * Picks a start item once: the realm's remembered selection, else the first navigation folder
     * with a profile catalog, else the first top-level tree item. When the last fallback is
     * reached, the tree must hold at least one item, because getItem(0) is used.
     */
    protected void setupDefaultSelection() {
        if (setDefault) {
            return;
        }
        setDefault = true;
        Object newSelection = ModelServices.getInstance()
                .getLastSelectionForRealm();
        if (newSelection == null) {
            newSelection = ModelServices.getInstance()
                    .getFirstNavigationFolderWithProfileCatalog();
        }

        StructuredSelection selection = null;

        if (newSelection != null) {
            selection = new StructuredSelection(newSelection);
            this.viewer.setSelection(selection, true);
        }
        // Also covers a remembered element that is not in the tree: setSelection then leaves the
        // selection empty, and the first top-level item is chosen instead.
        if (this.viewer.getSelection() == null
                || this.viewer.getSelection().isEmpty()) {
            newSelection = this.viewer.getTree().getItem(0).getData();
            selection = new StructuredSelection(newSelection);
            this.viewer.setSelection(selection, true);
        }
        // The viewer's listener may already have fired for the setSelection calls; this fires
        // again and then stores the bare element, so the next selection event never matches by
        // identity and always counts as modified.
        this.getManagedForm().fireSelectionChanged(this, selection);
        this.lastSelection = newSelection;
    }

    /**
     * Runs each time the context menu opens, after the manager has been emptied. The About entry
     * checks the same property used at construction, so a null aboutPulseAction is never added as
     * long as the property reads the same both times.
     */
    public void menuAboutToShow(IMenuManager manager) {
        manager.add(runAction);
        manager.add(runAsIsAction);
        manager.add(repairAction);
        
        manager.add(new Separator());
        manager.add(acceptInviteAction);
        
        manager.add(new Separator());
        manager.add(newGroupAction);
        manager.add(assignGroupAction);

        manager.add(new Separator());
        manager.add(duplicateAction);
        manager.add(deleteAction);
        manager.add(uninstallAction);

        manager.add(new Separator());
        manager.add(renameAction);

        manager.add(new Separator());
        manager.add(openPreferencesAction);
        if (PropertyServices
                .getProperty("com.privavik.pulse.explorer.capability.about.action", //$NON-NLS-1$
                        new SystemOverrideScope(), true)) {
            manager.add(new Separator());
            manager.add(aboutPulseAction);
        }
    }

    /**
     * Selects and reveals a single element, then notifies the form; the viewer's own listener also
     * runs for this programmatic selection, so the form may be told twice, and lastSelection is
     * changed only by that listener.
     */
    public void setSelection(Object selection) {
        StructuredSelection structSel = new StructuredSelection(selection);
        viewer.setSelection(structSel, true);
        getManagedForm().fireSelectionChanged(this, structSel);
    }

    @Override
    public void dispose() {
        // The uninstall action and the workbench Delete action are the only actions disposed
        // explicitly here, and they are released before the section, as is the user listener.
        uninstallAction.dispose();
        globalDeleteAction.dispose();
        CommonCollabUIServices.getInstance().removeUserChangedListener(this);
        super.dispose();
    }

    /**
     * Realm blueprints start no highlight. Otherwise the item's realm id is highlighted, with -1
     * meaning none; an installable unit with no realm gets the current realm's id, while any other
     * item without a realm leaves the highlight as it was.
     */
    public void dragStarting(Object sourceItem) {
        if (sourceItem instanceof IRealmBlueprint) {
            return;
        }
        int highlightRealmId = ModelServices.getInstance().getRealmForItem(
                sourceItem);
        if (highlightRealmId == -1 && sourceItem instanceof IInstallableUnit) {
            // installable units without a realm target the current realm
            highlightRealmId = ModelServices.getInstance().getRealm().getId();
        }
        if (highlightRealmId != -1) {
            highlightRealm(highlightRealmId);
        }
    }

    public void dragStopped(Object sourceItem) {
        // -1 is the no-realm value, so any highlight is cleared when a drag ends.
        highlightRealm(-1);
    }

    /**
     * Refreshes labels only when the id actually changes, so repeated drag callbacks with the same
     * realm cost nothing; the viewer's reentrancy guard drops this refresh if one is already
     * running.
     */
    private void highlightRealm(int highlightRealmId) {
        if (labelProvider.getHighlightRealm() != highlightRealmId) {
            labelProvider.setHighlightRealm(highlightRealmId);
            viewer.refresh(true);
        }
    }

    /**
     * Written to be called from any thread. It reads the current selection synchronously on the
     * display thread, posts a reload of the input and expanded realms, and starts a system job
     * that waits for a newer sync time before reselecting. It returns early if the section is
     * already disposed.
     */
    public void userChanged(int changeKind) {
        if (getSection().isDisposed()) {
            return;
        }
        // One-element array so the anonymous Runnable can hand the captured selection back to this
        // method and to the job.
        final ISelection selection[] = new ISelection[1];

        getSection().getDisplay().syncExec(new Runnable() {
            public void run() {
                selection[0] = viewer.getSelection();
            }
        });

        final MyProfilesContentProvider contentProvider = (MyProfilesContentProvider) viewer
                .getContentProvider();
        // Captured before the input reload is posted, so any sync that finishes after this point
        // changes the value the job compares against.
        final long lastSyncTime = contentProvider.getLastSyncTime();

        // waits until the content provider has synced, then restores the selection
        final Job job = new Job("Update selection") {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // An unchanged sync time means no new sync has happened yet: the job reschedules
                // itself 50 ms later and ends this run, repeating until the time changes.
                if (contentProvider.getLastSyncTime() == lastSyncTime) {
                    schedule(50);
                    return Status.OK_STATUS;
                }
                // Selecting in the tree touches widgets, so the reselect is posted to the display
                // thread.
                getSection().getDisplay().asyncExec(new Runnable() {
                    public void run() {
                        attemptToReselectBlueprint(selection[0]);
                    }
                });
                return Status.OK_STATUS;
            }
        };
        // Marked as a system job, not a user job, so it does not show up as a progress item.
        job.setUser(false);
        job.setSystem(true);
        // The first check runs 20 ms after scheduling, and later checks run every 50 ms.
        job.schedule(20);

        // Runs after this method returns; the selection saved above was taken before this reload
        // replaced the tree contents.
        getSection().getDisplay().asyncExec(new Runnable() {
            public void run() {
                viewer.setInput(CommonCollabUIServices.getInstance().getUser());
                viewer.setExpandedElements(ModelServices.getInstance()
                        .getAllAvailableRealms().toArray());
            }
        });
    }

    /**
     * Reselects only when this part was the master-details owner's last focused part, the saved
     * selection is non-empty and structured, and its first element is a LazyBlueprint. The element
     * with the same primary ID in the reloaded input then replaces the old object, since the
     * reload may hold different objects for the same blueprint.
     */
    protected void attemptToReselectBlueprint(ISelection selection) {
        if (this != masterDetails.getLastFocusedPart()) {
            return;
        }
        if (selection.isEmpty()) {
            return;
        }
        // Focus is taken before the type checks, so a selection whose first element is not a
        // blueprint still moves focus here.
        setFocus();
        if (!(selection instanceof IStructuredSelection)) {
            return;
        }
        Object firstSelectedItem = ((IStructuredSelection) selection)
                .getFirstElement();
        if (!(firstSelectedItem instanceof LazyBlueprint)) {
            return;
        }
        LazyBlueprint matchingLazyBlueprint = findMatchingNewBlueprint((LazyBlueprint) firstSelectedItem);
        if (matchingLazyBlueprint != null) {
            viewer.setSelection(new StructuredSelection(matchingLazyBlueprint));
        }
    }

    /**
     * Scans only the top-level elements the content provider returns for the current input and
     * returns the first LazyBlueprint whose primary ID equals the old one, or null if none does;
     * the old blueprint's primary ID must not be null.
     */
    private LazyBlueprint findMatchingNewBlueprint(LazyBlueprint oldBlueprint) {
        IContentProvider contentProvider = viewer.getContentProvider();
        if (!(contentProvider instanceof IStructuredContentProvider)) {
            return null;
        }
        Object elements[] = ((IStructuredContentProvider) contentProvider)
                .getElements(viewer.getInput());
        for (int i = 0; i < elements.length; i++) {
            Object element = elements[i];
            if (!(element instanceof LazyBlueprint)) {
                continue;
            }
            LazyBlueprint newBlueprint = (LazyBlueprint) element;
            if (oldBlueprint.getPrimaryID().equals(
                    newBlueprint.getPrimaryID()))
                return newBlueprint;
        }

        return null;
    }
}
