/*
 * Shows, in a tree, the profiles that have been shared with the current user, and offers use and
 * run actions on them from the section toolbar and the context menu. The part reacts to selections
 * in the explorer. When a shared-with-you folder is picked, the part becomes the active search
 * catalog. If a reload is pending, it also clears the tree and starts a background job that
 * queries the model context and sets the results as tree input on the display thread. The
 * needsRefresh flag links successive selection events, and the search methods filter the tree that
 * is already loaded.
 */
package com.privavik.pulse2.tools.explorer.ui.view.blueprints;

import com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.common.ui.BlueprintAndSoftwareSearchFilter;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.tools.explorer.ui.ISearchableCatalog;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;
import com.privavik.pulse2.tools.explorer.ui.actions.RunRealmCustomizedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.UseRealmCustomizedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.model.RealmCustomizedBlueprintTransfer;
import com.privavik.pulse2.tools.explorer.ui.providers.BlueprintLabelProvider;
import com.privavik.pulse2.tools.explorer.ui.providers.SharedWithYouNavigationFolderContentProvider;
import com.privavik.pulse2.tools.explorer.ui.view.ExplorerSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.PrettyTreeSectionPart;
import com.privavik.pulse2.tools.explorer.ui.view.SectionUtils;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.maynstall.model.core.ExecuteResult;
import org.eclipse.maynstall.model.core.IModelContext;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IPartSelectionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SharedWithYouNavigationFolderSectionPart extends
        PrettyTreeSectionPart implements IPartSelectionListener,
        ISearchableCatalog {

    /**
     * Both actions start disabled and are registered as selection listeners on this part's tree,
     * which is how they receive the selected profiles.
     */
    protected final UseRealmCustomizedBlueprintAction useProfileAction;
    protected final RunRealmCustomizedBlueprintAction runProfileAction;
    private String lastSearchText;
    private BlueprintAndSoftwareSearchFilter filter;
    /**
     * Starts true, so the first shared-with-you selection loads data. It is set back to true
     * whenever the section is hidden or another kind of folder or item is selected, so returning
     * to the folder reloads it.
     */
    private boolean needsRefresh = true;

    public SharedWithYouNavigationFolderSectionPart(SizzleSection section,
            FormToolkit toolkit, TreeViewerSectionPart explorerSectionPart) {
        super(section, toolkit);

        // The use action is given the explorer section's tree viewer, not this section's own tree.
        useProfileAction = new UseRealmCustomizedBlueprintAction(
                explorerSectionPart.getTreeViewer());
        useProfileAction.setEnabled(false);
        treeViewer.addSelectionChangedListener(useProfileAction);

        runProfileAction = new RunRealmCustomizedBlueprintAction();
        runProfileAction.setEnabled(false);
        treeViewer.addSelectionChangedListener(runProfileAction);

        ToolBarManager tbm = section.getToolBarManager();
        tbm.add(useProfileAction);
        tbm.add(runProfileAction);
        tbm.update(true);

        SectionUtils.fixTabOrder(section);

        // The filter is installed once here; search() only changes its text, so filtering applies
        // to whatever input the tree holds at the time.
        filter = new BlueprintAndSoftwareSearchFilter(false);
        treeViewer.addFilter(filter);

        section.childrenUpdated();
    }

    /**
     * Creates no header controls for this section.
     */
    @Override
    protected void createHeader(Composite parent, FormToolkit toolkit) {
    }

    public void menuAboutToShow(IMenuManager menu) {
        menu.add(useProfileAction);
        menu.add(runProfileAction);
    }

    /**
     * Returns early in this order: hidden section, selection from another part, empty selection,
     * non-folder, folder of another type. The first, fourth and fifth cases mark a reload as
     * pending. For example, picking the shared folder loads it and clears the flag. Picking it
     * again only reactivates search. Picking a catalog folder sets the flag, and picking the
     * shared folder after that reloads it.
     */
    public void selectionChanged(IFormPart part, ISelection selection) {
        if (!getSection().isVisible()) {
            needsRefresh = true;
            return;
        }
        if (!(part instanceof ExplorerSectionPart))
            return;
        if (selection.isEmpty())
            return;
        Object obj = ((IStructuredSelection) selection).getFirstElement();
        if (!(obj instanceof NavigationFolder)) {
            needsRefresh = true;
            return;
        }
        NavigationFolder folder = (NavigationFolder) obj;
        if (!NavigationFolderType.SHAREDWITHYOU.equals(folder.getType())) {
            needsRefresh = true;
            return;
        }

        // Set before the refresh check, so the search box targets this part even when no reload
        // happens.
        SearchUtil.getInstance().setActiveSearchCatalog(this);

        if (!needsRefresh)
            return;
        // Cleared before the job starts, so another shared-folder selection while the query is
        // still running does not start a second job.
        needsRefresh = false;

        // reset the input
        treeViewer.setInput(new Object[] {});

        // anonymous users have nothing to load
        if (ModelServices.getInstance().isAnonymous())
            return;

        // now load the shared profiles in background
        Job job = new Job("sharedwithyou") {

            @Override
            protected IStatus run(IProgressMonitor monitor) {
                // Runs on a worker thread; the UNKNOWN total makes the progress indicator
                // indeterminate.
                monitor.beginTask("Finding shared profiles...",
                        IProgressMonitor.UNKNOWN);
                RealmMember currentUser = ModelServices.getInstance()
                        .getCurrentUser();
                // With no current user, the job skips the query and finishes with OK status,
                // leaving the tree empty.
                if (currentUser != null) {
                    // The query runs through the context taken from the user's proxy metadata,
                    // with the user id passed as a single string argument.
                    final IModelContext context = ((IModelProxy) currentUser)
                            .$MAYNSTALL_getModelObjectMeta().getContext();
                    try {
                        final ExecuteResult result = context.execute(
                                RealmMember.class, "sharedWithMember", //$NON-NLS-1$
                                new String[] { String.valueOf(currentUser.getId()) });
                        // SWT widgets may only be touched on the display thread, so the result is
                        // applied there asynchronously. A null result leaves the cleared input in
                        // place.
                        Display.getDefault().asyncExec(new Runnable() {
                            public void run() {
                                Object[] directObjects = result
                                        .getDirectObjects();
                                if (directObjects != null)
                                    treeViewer.setInput(directObjects);
                            }
                        });
                    } catch (Exception e) {
                        // Failures are logged and returned as an ERROR status, which the job
                        // framework can report.
                        Logger.getLogger(
                                SharedWithYouNavigationFolderContentProvider.class.getName()).log(
                                Level.WARNING, "Could not get shared profiles.", //$NON-NLS-1$
                                e);
                        return new Status(IStatus.ERROR, "com.privavik.pulse2.tools.explorer.ui", //$NON-NLS-1$
                                "Could not get shared profiles.", e); //$NON-NLS-1$
                    }
                }
                monitor.done();
                return Status.OK_STATUS;
            }
        };
        // Marked as a user job so the Eclipse jobs framework treats the query as user-initiated.
        job.setUser(true);
        job.schedule();
    }

    @Override
    protected ITreeContentProvider getContentProvider() {
        return new SharedWithYouNavigationFolderContentProvider();
    }

    @Override
    protected PrettyTreeLabelProvider getLabelProvider() {
        return new BlueprintLabelProvider(treeViewer);
    }

    @Override
    protected Transfer getTransfer() {
        return RealmCustomizedBlueprintTransfer.getInstance();
    }

    public String getLastSearchText() {
        return lastSearchText;
    }

    /**
     * Only changes the filter's text on this viewer; lastSearchText is stored separately through
     * setLastSearchText.
     */
    public void search(String searchText) {
        filter.setSearchText(treeViewer, searchText);
    }

    public void setLastSearchText(String lastSearchText) {
        this.lastSearchText = lastSearchText;
    }
}
