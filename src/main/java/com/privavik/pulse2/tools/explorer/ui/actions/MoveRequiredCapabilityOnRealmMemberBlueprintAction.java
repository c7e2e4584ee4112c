/*
 * Moves a required capability of a realm member blueprint between the shared blueprint and the
 * member's personal blueprint, then persists the change and refreshes the tree. updateSelection
 * and run both unwrap the selected element and accept it only when it is a
 * RealmBlueprintRequiredCapability whose tree parent is a software category other than the one at
 * index 0. run then checks the current user's shared permissions and refuses a move to where the
 * capability already is. Otherwise it reassigns the capability and its update site, deletes an
 * update site left unused, and makes the model context forget the cached sets and attributes of
 * both blueprints. Subclasses choose the direction through destination.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmBlueprintPermissions;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmPersonalBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.util.PermissionsService;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.model.LogicalSoftwareCategory;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.widgets.Shell;

public class MoveRequiredCapabilityOnRealmMemberBlueprintAction extends
        PulseBaseSelectionListenerAction {

    /**
     * SHARED targets the blueprint returned by getBlueprint, and YOUR the one returned by
     * getPersonalBlueprint.
     */
    public enum MoveDestination {
        SHARED, YOUR
    }

    /**
     * This class's constructor never sets it. While it is null, neither already-there check
     * matches and run returns inside the try without changing anything.
     */
    protected MoveDestination destination;
    private TreeViewer viewer;
    protected IBlueprintModelProvider provider;
    private ITreeContentProvider contentProvider;

    public MoveRequiredCapabilityOnRealmMemberBlueprintAction(
            TreeViewer viewer, IBlueprintModelProvider provider) {
        super("Move software");
        this.viewer = viewer;
        this.provider = provider;
        // The content provider is read once here for canPerformAction's parent lookup, so the
        // viewer must already have its content provider when the action is built.
        contentProvider = (ITreeContentProvider) viewer.getContentProvider();
        setText("Move software");
        setToolTipText("Move software from personal to shared and vice versa");
    }

    public void run() {
        // rmb is read before the selection checks; it supplies the permissions, both target
        // blueprints and the title used in every message.
        RealmMemberBlueprint rmb = provider.getRealmMemberBlueprint();

        IStructuredSelection sel = getStructuredSelection();
        if (sel == null || sel.isEmpty())
            return;
        Object fe = unwrap(sel.getFirstElement());
        if (!(fe instanceof RealmBlueprintRequiredCapability))
            return;
        RealmBlueprintRequiredCapability rbrc = (RealmBlueprintRequiredCapability) fe;
        if (!canPerformAction(rbrc))
            return;
        Shell shell = viewer.getTree().getShell();
        ModelServices services = ModelServices.getInstance();

        // The move is allowed only when the user's shared permissions include OWNER or EDIT; a
        // null set, or one without either, leads to the access message at the end.
        EnumSet<RealmBlueprintPermissions> perms = PermissionsService
                .getSharedPermissions(rmb, services.getCurrentUser(), null);
        if (perms != null
                && (perms.contains(RealmBlueprintPermissions.OWNER) || perms
                        .contains(RealmBlueprintPermissions.EDIT))) {

            // check if rbrc already belongs to the requested destination
            if (rmb.getSharedRequiredCapabilities().contains(rbrc)
                    && MoveDestination.SHARED.equals(destination)) {
                MessageDialog
                        .openInformation(shell, "Software Already Shared",
                                MessageFormat.format(
                                        "{0} is already shared",
                                        getCapabilityTitle(rbrc)));
                return;
            }
            if (rmb.getYourRequiredCapabilities().contains(rbrc)
                    && MoveDestination.YOUR.equals(destination)) {
                MessageDialog.openInformation(shell, "Software Already Local",
                        MessageFormat.format(
                                "{0} is already local", getCapabilityTitle(rbrc)));
                return;
            }

            try {
                AbstractRealmBlueprint blueprint = null;
                if (MoveDestination.SHARED.equals(destination)) {
                    blueprint = rmb
                            .getBlueprint();
                } else if (MoveDestination.YOUR.equals(destination)) {
                    blueprint = rmb
                            .getPersonalBlueprint();
                } else
                    return;

                // A capability whose blueprint already equals the target is left as it is, without
                // persisting.
                if (rbrc.getBlueprint().equals(blueprint)) {
                    return;
                }

                ModelContext context = services.getModelContext();
                AbstractRealmBlueprint oldBlueprint = rbrc.getBlueprint();
                // The capability is reassigned first. oldBlueprint is kept so it can be
                // timestamped and searched for other users of the update site.
                rbrc.setBlueprint(blueprint);
                RealmUpdateSite oldsite = rbrc.getUpdateSite();
                boolean deleteSite = false;
                // we must move update site
                Date now = new Date();
                // Both blueprints get the same modification time.
                blueprint.setModifiedOn(now);
                oldBlueprint.setModifiedOn(now);
                // The update site moves with the capability: the target's site with the same URI
                // is reused, or else a new site that is not publicly shown and is marked with
                // requirement is created in the target's additional site set.
                if (oldsite != null) {
                    // check if current update site is used in target rpb
                    RealmUpdateSite found = getExistingSiteInBlueprint(
                            blueprint, oldsite);
                    // wire existing site to bp, or create new
                    if (found == null) {
                        // The target's site set is created before the new site is placed into
                        // getAdditionalUpdateSites.
                        services.createSiteSet(blueprint);
                        found = context.create(RealmUpdateSite.class);
                        found.setSiteSet(blueprint.getAdditionalUpdateSites());
                        found.setName(oldsite.getName());
                        found.setUpdateSite(oldsite.getUpdateSite());
                        found.setPubliclyShown(false);
                        found.markWithRequirement();
                    }
                    rbrc.setUpdateSite(found);
                    // orphanage
                    if ((oldsite != null) && (oldsite.isWithRequirement())) {
                        // check if updating under profile => we stay
                        AbstractRealmBlueprint oldBpOfSite = oldsite
                                .getSiteSet().getParentAsBlueprint();
                        // A site whose set belongs to a RealmBlueprint is kept. Any other site is
                        // deleted only when no other capability of the old blueprint still points
                        // at a site with its id.
                        if (!(oldBpOfSite instanceof RealmBlueprint)) {
                            // somebody with old update site exists ?
                            boolean mustDel = true;
                            Set<RealmBlueprintRequiredCapability> capsOfOld = oldBlueprint
                                    .getRequiredCapabilities();
                            // Example: if the old blueprint holds A, the capability being moved,
                            // and B, and B's site has the old site's id, then mustDel becomes
                            // false and the site stays; if it holds only A, the site is marked for
                            // deletion.
                            for (RealmBlueprintRequiredCapability aCap : capsOfOld) {
                                if (aCap.getId() != rbrc.getId()) {
                                    if ((aCap.getUpdateSite() != null)
                                            && (aCap.getUpdateSite().getId() == oldsite
                                                    .getId())) {
                                        mustDel = false;
                                        break;
                                    }
                                }
                            }
                            if (mustDel)
                                deleteSite = true;
                        }
                    }
                }
                // The reassignment is persisted before the delete, so the capability already
                // points at the new site when oldsite is removed; the delete is then persisted on
                // its own.
                context.persist();
                // delete orphaned
                if (deleteSite) {
                    context.delete(oldsite);
                    context.persist();
                }

                //we have sets and values, must clear both
                RealmPersonalBlueprint rpb = rmb.getPersonalBlueprint();
                context.forgetSets(rpb, "RequiredCapabilities");
                context.forgetAttributes(rpb);
                RealmCustomizedBlueprint rcb = rmb.getBlueprint();
                context.forgetSets(rcb, "RequiredCapabilities");
                context.forgetAttributes(rcb);
                viewer.refresh();
            } catch (Exception e) {
                // Failures are logged with the capability title, profile title and message, and
                // shown. java.util.logging fills the {0}..{2} placeholders from the array.
                Logger.getLogger("com.privavik.pulse2.tools.explorer.ui.actions") //$NON-NLS-1$
                        .log(Level.SEVERE,
                                "Error moving software ({0}) on profile ({1}): {2}", new Object[] { //$NON-NLS-1$
                                        getCapabilityTitle(rbrc),
                                        rmb.getTitle(),
                                        e.getLocalizedMessage() });
                // The same details reach the user in an error dialog; any exception from
                // reassigning, persisting, deleting or clearing the caches ends here.
                MessageDialog.openError(shell, "Software Not Moved", MessageFormat.format(
                        "{0} could not be moved on profile {1}: {2}", getCapabilityTitle(rbrc), rmb.getTitle(), e.getLocalizedMessage()));
            }
        } else {
            // Reached when the permission set is null or has neither OWNER nor EDIT; nothing is
            // changed.
            MessageDialog
                    .openInformation(
                            shell,
                            "Profile Cannot be Modified",
                            MessageFormat
                                    .format("You do not have access to share or stop sharing software on profile {0}; either request the owner to grant you edit access or request the owner to make the desired change",
                                            rmb.getTitle()));
        }
    }

    /**
     * Matching is by update site URI, not by entity: it returns the first site in the blueprint's
     * additional set with the same URI, or null when the set is absent or has no such site.
     */
    private RealmUpdateSite getExistingSiteInBlueprint(
            AbstractRealmBlueprint blueprint, RealmUpdateSite site) {
        if (blueprint.getAdditionalUpdateSites() != null) {
            for (RealmUpdateSite aSite : blueprint.getAdditionalUpdateSites()
                    .getUpdateSites()) {
                if (aSite.getUpdateSite().getURI()
                        .equals(site.getUpdateSite().getURI()))
                    return aSite;
            }
        }
        return null;
    }

    /**
     * The title comes from the capability's related object. RealmSoftware gives its title, an
     * installable unit its localized name, and a category its title; anything else, including an
     * unresolved null, gives an empty string.
     */
    private String getCapabilityTitle(Object object) {
        if (object instanceof RealmBlueprintRequiredCapability) {
            object = getObject((RealmBlueprintRequiredCapability) object);
        }

        if (object instanceof RealmSoftware) {
            RealmSoftware software = (RealmSoftware) object;
            return software.getTitle();
        }

        if (object instanceof IInstallableUnit) {
            IInstallableUnit iu = (IInstallableUnit) object;
            String title = IULicenseAndPropertyHelper.getIUProperty(iu,
                    IInstallableUnit.PROP_NAME, PropertyServices
                            .getDefinedLocale());
            // Without a name property the unit id is used, minus any trailing .feature.group; for
            // example a.b.tools.feature.group becomes a.b.tools.
            if (title == null) {
                title = iu.getId();
                if (title.endsWith(".feature.group")) { //$NON-NLS-1$
                    title = title
                            .substring(
                                    0,
                                    title.length()
                                            - ".feature.group".length()); //$NON-NLS-1$
                }
            }
            return title;
        }

        if (object instanceof LogicalSoftwareCategory) {
            LogicalSoftwareCategory lsc = (LogicalSoftwareCategory) object;
            String title = lsc.getTitle();
            return title == null ? "" : title; //$NON-NLS-1$
        }

        return ""; //$NON-NLS-1$
    }

    /**
     * The namespace decides the lookup: the realm software namespace gives the related software,
     * the installable unit id namespace gives a cached unit found by the capability name, and any
     * other namespace gives null. A null namespace throws here.
     */
    private Object getObject(RealmBlueprintRequiredCapability requiredCapability) {
        String namespace = requiredCapability.getNamespace();
        if (namespace.equals("com.privavik.pulse2.realmSoftwareNamespace")) { //$NON-NLS-1$
            return requiredCapability.getRelatedSoftware();
        } else if (namespace.equals(IInstallableUnit.NAMESPACE_IU_ID)) {
            return lookupIU(requiredCapability);
        }
        return null;
    }

    /**
     * Returns the installable unit that CollabP2Tools has cached under the capability's name.
     */
    public IInstallableUnit lookupIU(
            RealmBlueprintRequiredCapability requiredCapability) {
        return CollabP2Tools.getInstance().getCachedInstallableUnit(
                requiredCapability.getName());
    }

    /**
     * Uses the same selection checks as run: a null or empty selection, or a first element that is
     * not a capability, disables the action; otherwise canPerformAction decides.
     */
    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        if (selection == null || selection.isEmpty())
            return false;
        Object o = unwrap(selection.getFirstElement());
        if (!(o instanceof RealmBlueprintRequiredCapability))
            return false;
        return canPerformAction((RealmBlueprintRequiredCapability) o);
    }

    /**
     * Example: a capability under the category with index 0 is never movable, and neither is one
     * whose parent is null or not a LogicalSoftwareCategory.
     */
    protected boolean canPerformAction(RealmBlueprintRequiredCapability item) {
        // contract: capabilities only under categories;
        // capabilities must have category as parent
        Object parent = contentProvider.getParent(item);
        if (!(parent instanceof LogicalSoftwareCategory))
            return false;
        LogicalSoftwareCategory category = (LogicalSoftwareCategory) parent;
        if (category.getIndex() == 0)
            return false;
        return true;
    }

    /**
     * Must be called before run for anything to move; the details-menu subclass calls it in its
     * constructor.
     */
    public void setDestination(MoveDestination destination) {
        this.destination = destination;
    }
}
