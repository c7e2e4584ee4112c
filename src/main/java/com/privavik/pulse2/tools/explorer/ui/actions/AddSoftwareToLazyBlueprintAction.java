/*
 * Adds the first selected catalog software to a profile. run resolves the target profile, either
 * one preset through setParentProfile or one chosen in LazyBlueprintSelectionDialog restricted to
 * the software's realm. It then refuses busy profiles and software already in the base, shared or
 * personal scope, and lets the user pick optional capabilities and confirm implied software from
 * the realm's catalog. The choices go to ModelServices.addSoftwareToBlueprint, with
 * RecentUserSoftwareService calls before and after. Each return after the target is known, and the
 * catalog-failure throw, clear parentBlueprint, while lastSelection keeps the previous target to
 * preselect it next time.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.internal.SoftwareServices;
import com.privavik.pulse.client.common.collab.ui.tab.overview.RecentUserSoftwareService;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.model.ImpliedSoftware;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.Visibility;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ExplorerP2Services;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.AddImpliedRealmSoftwareFormDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.LazyBlueprintSelectionDialog;
import com.privavik.pulse2.tools.explorer.ui.dialogs.SelectOptionalSoftwareDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Shell;

public class AddSoftwareToLazyBlueprintAction extends PulseBaseSelectionListenerAction
{
    /**
     * Target profile for the current run. It is non-null on entry only when preset by
     * setParentProfile.
     */
    private LazyBlueprint parentBlueprint;
    /**
     * The previous target, kept across runs and passed to the selection dialog as its initial
     * choice.
     */
    private LazyBlueprint lastSelection;
    private TreeViewer viewer;

    public AddSoftwareToLazyBlueprintAction(TreeViewer viewer)
    {
        super("Add to Profile...");
        this.viewer = viewer;
        setText("Add to Profile...");
        setToolTipText("Add software to existing profile");
        setImageDescriptor(PulseExplorerActivator.getImageDescriptor(
            new SystemOverrideScope(), "com.privavik.pulse.explorer.image.add.action"));
        setDisabledImageDescriptor(PulseExplorerActivator.getImageDescriptor(
            new SystemOverrideScope(), "com.privavik.pulse.explorer.image.add.action.disabled"));
    }

    @Override
    public void run()
    {
        IStructuredSelection s = getStructuredSelection();
        if(s == null || s.isEmpty())
        {
            return;
        }
        // As in updateSelection, only the first element counts, and it must unwrap to
        // RealmSoftware.
        Object element = unwrap(s.getFirstElement());
        if(!(element instanceof RealmSoftware))
        {
            return;
        }
        final RealmSoftware selectedSoftware = (RealmSoftware)element;
        final Shell shell = viewer.getTree().getShell();
        // The chooser is skipped when a profile was preset.
        if(parentBlueprint == null)
        {
            // The tree's own selection, not the action's, decides whether a folder's visibility
            // narrows the list. A NavigationFolder with a Visibility limits member blueprints to
            // those whose catalog ID the visibility lists.
            ISelection treeSelection = viewer.getSelection();
            Object selectedItem = ( (IStructuredSelection)treeSelection).getFirstElement();
            List<ViewerFilter> filters = new ArrayList<ViewerFilter>();
            if(selectedItem instanceof NavigationFolder && ( (NavigationFolder)selectedItem).getVisibility() != null)
            {
                final Visibility visibility = ( (NavigationFolder)selectedItem).getVisibility();
                filters.add(new ViewerFilter()
                {
                    @Override
                    public boolean select(Viewer viewer, Object parentElement, Object element)
                    {
                        if(element instanceof RealmMemberBlueprint)
                        {
                            RealmMemberBlueprint blueprint = (RealmMemberBlueprint)element;
                            // Member blueprints from another realm are hidden whatever the
                            // visibility says.
                            if(blueprint.getRealm().getId() != selectedSoftware.getRealm().getId())
                            {
                                return false;
                            }
                            return visibility.getBlueprintIds().contains(blueprint.getCatalogID());
                        }
                        return true;
                    }
                });
            }
            // Always added: hides lazy blueprints whose realm differs from the software's, so
            // software from realm 3 hides a realm-5 profile. Every other element passes.
            filters.add(new ViewerFilter()
            {
                @Override
                public boolean select(Viewer viewer, Object parentElement, Object element)
                {
                    if(element instanceof LazyBlueprint)
                    {
                        if(( (LazyBlueprint)element).getRealmID() != selectedSoftware.getRealm().getId())
                        {
                            return false;
                        }
                        return true;
                    }
                    return true;
                }
            });
            LazyBlueprintSelectionDialog dialog = new LazyBlueprintSelectionDialog(shell, "Choose the profile to add this software to.", lastSelection, filters);
            // Cancelling leaves parentBlueprint null, and the check below ends the run.
            if(dialog.open() == IDialogConstants.OK_ID)
            {
                parentBlueprint = (LazyBlueprint)dialog.getResult()[0];
            }
        }
        if(parentBlueprint == null)
        {
            return;
        }
        // Recorded before the checks, so a refused target is still preselected next time.
        lastSelection = parentBlueprint;
        // Like the duplicate checks below, this return clears the target, so the next run asks
        // again.
        if(parentBlueprint.getTransientContext().isBusy())
        {
            MessageDialog.openWarning(
                    shell,
                    "Profile Being Updated",
                    MessageFormat.format(
                        "The {0} profile is currently being updated; please wait until the profile changes are complete before adding this software.",
                        parentBlueprint.getBranding().getTitle()));
            parentBlueprint = null;
            return;
        }
        // The scopes are tested in base, shared, personal order, so the message names the first
        // scope that already holds the software.
        if(containsSoftwareAtScope(selectedSoftware, ClientBlueprintRequirementScope.BASE))
        {
            MessageDialog.openInformation(
                    shell,
                    "Software Already Exists in Profile",
                    MessageFormat.format(
                        "{0} is already a part of base software for {1}",
                        selectedSoftware.getTitle(),
                        parentBlueprint.getBranding().getTitle()));
            parentBlueprint = null;
            return;
        }
        if(containsSoftwareAtScope(selectedSoftware, ClientBlueprintRequirementScope.SHARED))
        {
            MessageDialog.openInformation(
                    shell,
                    "Software Already Exists in Profile",
                    MessageFormat.format(
                        "{0} is already a part of shared software for {1}",
                        selectedSoftware.getTitle(),
                        parentBlueprint.getBranding().getTitle()));
            parentBlueprint = null;
            return;
        }
        if(containsSoftwareAtScope(selectedSoftware, ClientBlueprintRequirementScope.PERSONAL))
        {
            MessageDialog.openInformation(
                    shell,
                    "Software Already Exists in Profile",
                    MessageFormat.format(
                        "{0} is already a part of personal software for {1}",
                        selectedSoftware.getTitle(),
                        parentBlueprint.getBranding().getTitle()));
            parentBlueprint = null;
            return;
        }
        Object[] rsReqCaps = null;
        // Optional capabilities are offered only when the software declares them, and its update
        // sites are registered with ExplorerP2Services before the dialog opens. Cancelling leaves
        // rsReqCaps null, and the add still goes ahead without optional picks.
        if(selectedSoftware.containsOptionalCapabilities())
        {
            ExplorerP2Services.getInstance().addRepositories(selectedSoftware.getUpdateSiteURIs());
            SelectOptionalSoftwareDialog dialog = new SelectOptionalSoftwareDialog(shell, selectedSoftware, null, true);
            if(dialog.open() == IDialogConstants.OK_ID)
            {
                rsReqCaps = dialog.getCheckedSoftware();
            }
        }
        //if the selected software has implied software resolve those based on the user's catalog as well.
        //no need to do external repo work for these.
        Object[] impliedCatSofts = null;
        if(selectedSoftware.hasImpliedSoftware())
        {
            ClientCatalog clientCatalog;
            try
            {
                // Implied software is resolved against the catalog of the target profile's realm.
                clientCatalog = ClientCatalogServices.getCatalog(parentBlueprint.getRealmID());
            }
            catch (CoreException e)
            {
                Logger logger = Logger.getLogger(getClass().getName());
                logger.log(Level.SEVERE, "Could not retrieve catalog for implied software", e);
                // A catalog failure is logged and rethrown unchecked. The target is cleared first.
                parentBlueprint = null;
                throw new RuntimeException(e);
            }
            Set<ClientCatalogSoftware> impliedSoftware = new HashSet<ClientCatalogSoftware>();
            // Entries missing from that catalog or already contained in the profile are dropped,
            // and the rest are gathered in a HashSet.
            for (ImpliedSoftware soft : selectedSoftware.getImpliedSoftware())
            {
                ClientCatalogSoftware impliedSoftwareToAdd = clientCatalog.getSoftwareBySoftwareID(soft.getId());
                if(impliedSoftwareToAdd == null)
                {
                    continue;
                }
                if(!SoftwareServices.containsSoftware(impliedSoftwareToAdd, parentBlueprint))
                {
                    impliedSoftware.add(impliedSoftwareToAdd);
                }
            }
            // The confirmation dialog opens only when something remains to add. Otherwise
            // impliedCatSofts stays null.
            if(!impliedSoftware.isEmpty())
            {
                AddImpliedRealmSoftwareFormDialog dialog = new AddImpliedRealmSoftwareFormDialog(shell, selectedSoftware, impliedSoftware);
                if(dialog.open() == IDialogConstants.OK_ID)
                {
                    impliedCatSofts = impliedSoftware.toArray();
                }
                else
                {
                    // Declining the implied software cancels the whole add. This return is outside
                    // the try, so parentBlueprint is cleared here.
                    parentBlueprint = null;
                    return;
                }
            }
        }
        try
        {
            ModelServices modelServices = ModelServices.getInstance();
            // initializeReqsAtStart runs before the add and setUserProperties after it. An
            // exception from any of the three calls skips the success message and shows the error
            // dialog instead.
            RecentUserSoftwareService.initializeReqsAtStart(parentBlueprint, true);
            modelServices.addSoftwareToBlueprint(parentBlueprint, selectedSoftware, rsReqCaps, impliedCatSofts);
            RecentUserSoftwareService.setUserProperties(false, parentBlueprint, true);
            MessageDialog.openInformation(
                    shell,
                    "Software Added",
                    MessageFormat.format("{0} was added to {1}", selectedSoftware.getTitle(), parentBlueprint.getBranding().getTitle()));
        }
        catch (Exception e)
        {
            Logger logger = Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.actions");
            logger.log(Level.SEVERE, "Error adding software ({0}) to profile ({1}): {2}", new Object[] { selectedSoftware.getTitle(), parentBlueprint.getBranding().getTitle(), e.getLocalizedMessage() }); //$NON-NLS-1$
            MessageDialog.openError(
                    shell,
                    "Software Not Added",
                    MessageFormat.format("{0} could not be added to {1}: {2}", selectedSoftware.getTitle(), parentBlueprint.getBranding().getTitle(), e.getLocalizedMessage()));
        }
        finally
        {
            // Cleared on success and failure alike, so the next run asks for a profile again
            // unless one is preset.
            parentBlueprint = null;
        }
    }

    /**
     * Reads parentBlueprint, so it may run only once that field is non-null. It matches required
     * software whose catalog software ID equals the given software's ID and ignores other
     * requirement kinds.
     */
    private boolean containsSoftwareAtScope(RealmSoftware softwareToAdd, ClientBlueprintRequirementScope scope)
    {
        SortedSet<ClientBlueprintRequirement> reqs = parentBlueprint.getRequirementsByScope(scope);
        for (ClientBlueprintRequirement clientBlueprintRequirement : reqs)
        {
            if(clientBlueprintRequirement instanceof ClientBlueprintRequiredSoftware)
            {
                ClientBlueprintRequiredSoftware blueprintSoft = (ClientBlueprintRequiredSoftware)clientBlueprintRequirement;
                if(softwareToAdd.getId() == blueprintSoft.getCatalogSoftwareID())
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean updateSelection(IStructuredSelection selection)
    {
        // The action is enabled only when the first element unwraps to RealmSoftware, which is the
        // same test that opens run.
        if(selection == null || selection.isEmpty())
        {
            return false;
        }
        Object element = unwrap(selection.getFirstElement());
        if(!(element instanceof RealmSoftware))
        {
            return false;
        }
        return true;
    }

    /**
     * Set the parent blueprint for this action. If the parent blueprint is set,
     * a dialog will not be displayed to select the parent blueprint.
     * 
     * @param profile
     */
    public void setParentProfile(LazyBlueprint profile)
    {
        // The preset profile lasts until the next run ends.
        parentBlueprint = profile;
    }
}
