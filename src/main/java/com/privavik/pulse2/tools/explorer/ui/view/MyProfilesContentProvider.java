/*
 * Supplies the tree of a user's profile blueprints. When the viewer input becomes a ClientUser,
 * inputChanged gets a LazyBlueprintsMonitor for that user's ID, attaches a listener and starts it.
 * The user's children are the ungrouped blueprints followed by the blueprint groups, and each
 * group holds its own blueprints. A LOADING placeholder follows them until the monitor reports
 * that its sync is complete. Each listener event becomes a refresh posted to the SWT display
 * thread, covering either the whole tree or one element, and dispose detaches and stops the
 * monitor last assigned by inputChanged.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintsListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.tools.explorer.ui.actions.RunLazyBlueprintAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class MyProfilesContentProvider implements ITreeContentProvider {
    
    protected StructuredViewer viewer;
    private LazyBlueprintsMonitor monitor;
    private ILazyBlueprintsListener blueprintListener;
    /**
     * Set while a posted refresh is running on the UI thread; a refresh that starts while it is
     * set returns without touching the viewer.
     */
    protected boolean refreshing;
    /**
     * True from the moment a monitor is started until the listener receives
     * lazyBlueprintsSyncComplete; while true, the user's children end with LOADING.
     */
    protected boolean loading = false;
    /**
     * Wall-clock milliseconds of the last completed sync; it stays 0 until the first sync
     * completes.
     */
    private long lastSyncTime = 0L;
    /**
     * Given the current selection again when a refreshed blueprint is the first selected element,
     * so it sees that blueprint's updated state.
     */
    protected RunLazyBlueprintAction runLazyBlueprintAction;

    public MyProfilesContentProvider(RunLazyBlueprintAction runLazyBlueprintAction) {
        super();
        this.runLazyBlueprintAction = runLazyBlueprintAction;
    }

    /**
     * Groups expose their own blueprints; any element that is neither a group nor a ClientUser has
     * no children.
     */
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof LazyBlueprintGroup) {
            return ((LazyBlueprintGroup) parentElement).getBlueprints().toArray();
        } else if (parentElement instanceof ClientUser) {
            // Copies the monitor's array into a mutable list so grouped entries can be removed in
            // place; every entry is cast to LazyBlueprint, so the array must hold only blueprints.
            ArrayList<Object> items = new ArrayList<Object>(Arrays.asList(monitor.getBlueprints())); 
            for (Iterator<Object> itr = items.iterator(); itr.hasNext();) {
                LazyBlueprint item = (LazyBlueprint) itr.next();
                // Blueprints carrying a group name are left out here, so only ungrouped ones sit
                // directly under the user, ahead of the groups.
                if (item.getBranding().getGroupName() != null) {
                    itr.remove();
                }
            }
            
            items.addAll(monitor.getBlueprintGroups());
            if (loading) {
                // The LOADING constant object itself is added, so the label provider can recognise
                // it by reference.
                items.add(LOADING);
            }
            
            return items.toArray();
        } else {
            return new Object[]{};
        }
    }

    /**
     * A blueprint whose group name resolves to a monitor group belongs to that group; everything
     * else, including ungrouped blueprints, maps to the current user from CommonCollabUIServices
     * rather than to the viewer input.
     */
    public Object getParent(Object element) {
        if (element instanceof LazyBlueprint) {
            String groupName = ((LazyBlueprint) element).getBranding().getGroupName();
            LazyBlueprintGroup group = monitor.getBlueprintGroup(groupName);
            if (group != null) {
                return group;
            }
        }
        return CommonCollabUIServices.getInstance().getUser();
    }

    /**
     * Only groups can expand, and only when they hold blueprints; the user is the viewer input
     * rather than a tree item, so returning false for it hides nothing.
     */
    public boolean hasChildren(Object element) {
        if (element instanceof LazyBlueprintGroup) {
            return ((LazyBlueprintGroup) element).hasBlueprints();
        }
        return false;
    }

    /**
     * The input ClientUser's children become the top-level items.
     */
    public Object[] getElements(Object inputElement) {
        return getChildren(inputElement);
    }

    public void dispose() {
        // no monitor was started when the input was never a ClientUser
        if (monitor == null) {
            return;
        }
        monitor.removeListener(blueprintListener);
        monitor.stop();
        monitor.dispose();
    }

    /**
     * Any previous monitor is stopped and disposed before a new one is chosen. loading is set
     * before start, so children fetched from then on show the placeholder until the sync-complete
     * event clears it.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        this.viewer = (StructuredViewer) viewer;
        if (monitor != null) {
            monitor.stop();
            monitor.dispose();
        }
        if (newInput instanceof ClientUser) {
            monitor = LazyBlueprintsMonitor.getMonitorForUser(((ClientUser) newInput).getID());
            blueprintListener = createBlueprintListener();
            monitor.addListener(blueprintListener);
            loading = true;
            monitor.start();
        }
    }

    /**
     * Maps each monitor event to a refresh: adding or removing blueprints or groups, and sync
     * completion, rebuild the whole tree, while state, structural and sharing changes refresh only
     * the affected blueprint.
     */
    private ILazyBlueprintsListener createBlueprintListener() {
        return new LazyBlueprintsAdapter() {
            public void lazyBlueprintAdded(LazyBlueprint blueprint) {
                refresh(null);
            }

            public void lazyBlueprintsRemoved(List<LazyBlueprint> blueprints) {
                refresh(null);
            }
            
            public void lazyBlueprintRequirementAdded(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
                // A branding requirement in PERSONAL scope refreshes the whole tree; branding in
                // any other scope refreshes only this blueprint.
                if (requirement instanceof ClientBlueprintBranding) {
                    if (ClientBlueprintRequirementScope.PERSONAL == scope) {
                        refresh(null);
                    } else {
                        refresh(blueprint);
                    }
                }

                // Sharing changes refresh just this blueprint's row, since the label provider
                // picks a different icon for shared blueprints.
                if (requirement instanceof ClientBlueprintSharedWithGroup || requirement instanceof ClientBlueprintSharedWithMember) {
                    refresh(blueprint);
                }
            }
            
            public void lazyBlueprintRequirementChanged(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
                if (requirement instanceof ClientBlueprintBranding) {
                    if (ClientBlueprintRequirementScope.PERSONAL == scope) {
                        refresh(null);
                    } else {
                        refresh(blueprint);
                    }
                }
            }

            public void lazyBlueprintRequirementRemoved(LazyBlueprint blueprint, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
                if (requirement instanceof ClientBlueprintBranding) {
                    if (ClientBlueprintRequirementScope.PERSONAL == scope) {
                        refresh(null);
                    } else {
                        refresh(blueprint);
                    }
                }

                if (requirement instanceof ClientBlueprintSharedWithGroup || requirement instanceof ClientBlueprintSharedWithMember) {
                    refresh(blueprint);
                }

            }

            public void lazyBlueprintStateChange(LazyBlueprint blueprint) {
                refresh(blueprint);
            }

            public void lazyBlueprintStructuralChange(LazyBlueprint blueprint) {
                refresh(blueprint);
            }

            public void lazyBlueprintGroupAdded(LazyBlueprintGroup group) {
                refresh(null);
            }
            
            public void lazyBlueprintGroupRemoved(LazyBlueprintGroup group) {
                refresh(null);
            }
            
            public void lazyBlueprintsSyncComplete() {
                // Clearing loading before the refresh makes the rebuilt children drop the LOADING
                // placeholder.
                loading = false;
                lastSyncTime = System.currentTimeMillis();
                refresh(null);
            }
        };
    }

    /**
     * Drops the runnable when no live display is found, for example before inputChanged has set
     * the viewer or after its control was disposed.
     */
    private void asyncExec(final Runnable runnable) {
        Display display = getDisplay();
        if (display != null) {
            display.asyncExec(runnable);
        }
    }

    /**
     * Returns null instead of failing when any link in the viewer, control and display chain is
     * missing or disposed.
     */
    private Display getDisplay() {
        if (viewer == null) {
            return null;
        }
        Control control = viewer.getControl();
        if (control == null || control.isDisposed()) {
            return null;
        }
        Display display = control.getDisplay();
        if (display == null || display.isDisposed()) {
            return null;
        }
        return display;
    }

    /**
     * Posts the work to the display thread, so listener callbacks never touch the viewer on their
     * own thread; a null element means a full refresh of the tree.
     */
    protected void refresh(final Object element) {
        asyncExec(new Runnable() {
            public void run() {
                // Guards against re-entry: a refresh that runs while another one is in progress is
                // skipped, not queued.
                if (refreshing) {
                    return;
                }
            
                refreshing = true;
                try {
                    // Checked again on the UI thread because the control may be disposed between
                    // posting and running.
                    if (viewer == null || viewer.getControl().isDisposed()) {
                        return;
                    }
                    if (element == null) {
                        viewer.refresh();
                    } else {
                        viewer.refresh(element);
                    }
                    if (element instanceof LazyBlueprint) {
                        //if this element is the selection then make sure to update action
                        IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
                        // Identity check: the action gets the selection again only when the
                        // refreshed blueprint is the first selected element.
                        if (sel.getFirstElement() == element) {
                            runLazyBlueprintAction.selectionChanged(sel);
                        }
                    }
                } finally {
                    refreshing = false;
                }
            }
        });
    }

    /**
     * Placeholder child shown under the user while the sync is pending; the label provider
     * compares it by reference.
     */
    public static final String LOADING = "Loading..."; 

    public long getLastSyncTime() {
        return lastSyncTime;
    }
}
