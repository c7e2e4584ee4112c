/*
 * Removes update sites that the user checks in a dialog from a realm member blueprint, together
 * with the required capabilities that match software from those sites. Enablement and run apply
 * the same checks: the first selected element must be a RealmMemberBlueprint with user update
 * sites, and the current user must own it or be allowed to edit it. Deletions go through the
 * shared model context. Afterwards it persists, drops the cached sets and attributes of the
 * blueprint and its underlying and personal blueprints, and reselects the blueprint so the form
 * shows the new state.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.RealmBlueprintPermissions;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;
import com.privavik.pulse2.model.util.PermissionsService;
import com.privavik.pulse2.tools.explorer.ui.ExplorerP2Services;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.RemoveUpdateSiteDialog;
import com.privavik.pulse2.tools.explorer.ui.view.TreeViewerSectionPart;

import java.net.URI;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.widgets.Shell;

public class RemoveUpdateSitesFromRealmMemberBlueprintAction extends
		PulseBaseSelectionListenerAction {

	/**
	 * Supplies the tree viewer and the managed form that are refreshed after a removal.
	 */
	private TreeViewerSectionPart explorerSectionPart;

	public RemoveUpdateSitesFromRealmMemberBlueprintAction(
			TreeViewerSectionPart explorerSectionPart) {
		super("Remove Update Sites...");
		this.explorerSectionPart = explorerSectionPart;
		setText("Remove Update Sites...");
		setToolTipText("Remove update sites from this profile");
	}

	public void run() {
		IStructuredSelection selection = getStructuredSelection();
		if (selection == null || selection.isEmpty()) {
			return;
		}
		// The element is used as is, without unwrap, so only a bare RealmMemberBlueprint
		// qualifies.
		Object element = selection.getFirstElement();
		if (!(element instanceof RealmMemberBlueprint)) {
			return;
		}
		final RealmMemberBlueprint blueprint = (RealmMemberBlueprint) element;

		if (!canEdit(blueprint)) {
			return;
		}

		if (blueprint.getUserUpdateSites().isEmpty()) {
			return; // nothing to do
		}

		Shell shell = PulseExplorerActivator.getDefault().getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		RemoveUpdateSiteDialog dialog = new RemoveUpdateSiteDialog(shell,
				blueprint);

		// Only items the dialog returns as checked are processed. Items that are not a
		// RealmUpdateSite are skipped and leave deleted unchanged.
		if (dialog.open() == Window.OK) {
			Object[] updateSites = dialog.getCheckedItems();
			ModelContext modelContext = ModelServices.getInstance()
					.getModelContext();
			boolean deleted = false;
			for (Object item : updateSites) {
				if (item instanceof RealmUpdateSite) {
					RealmUpdateSite site = (RealmUpdateSite) item;
					try {
						// Capabilities for the site's installable units are removed first. Any
						// failure here is swallowed, so the site itself is still deleted.
						IInstallableUnit[] units = ExplorerP2Services
								.getInstance()
								.getInstallableUnitsForUpdateSite(site);
						for (IInstallableUnit unit : units) {
							RealmBlueprintRequiredCapability extraIU = getAdditionalSoftware(
									unit, blueprint);
							if (extraIU != null)
								modelContext.delete(extraIU);
						}
					} catch (Exception e) {
						// ignore
					}

					// delete update site from the blueprint
					try {
						// The URI is read before the site is deleted, so that shared sites with an
						// equal URI can still be matched and deleted afterwards.
						URI siteURI = site.getUpdateSite().getURI();
						modelContext.delete(site);
						// remove any shared update sites with the same uri
						for (RealmUpdateSite remoteSite : blueprint
								.getSharedUpdateSites()) {
							if (siteURI.equals(remoteSite.getUpdateSite()
									.getURI()))
								modelContext.delete(remoteSite);
						}
					} catch (Exception e) {
						Logger
								.getLogger(
										"com.privavik.pulse2.tools.explorer.ui.actions")
								.log(
										Level.SEVERE,
										MessageFormat
												.format(
														"Error deleting update site ({0}) from profile ({1})",
														site.getName(),
														blueprint.getTitle()), e);
						// Rethrowing as an unchecked exception ends the whole run, so later sites
						// are not processed and persist is never called.
						throw new RuntimeException(e);
					}
					deleted = true;
				}
			}
			if (deleted) {
				try {
					// Persist runs once for all removals. The forget calls that follow make the
					// context drop its cached required capabilities, update site sets and
					// attributes, so later reads reflect the deletions.
					modelContext.persist();
					modelContext.forgetSets(blueprint.getBlueprint(),
							new String[] { "RequiredCapabilities" });
					RealmUpdateSiteSet updateSiteSet = blueprint.getBlueprint()
							.getAdditionalUpdateSites();
					if (updateSiteSet != null)
						modelContext
								.forgetSets(updateSiteSet,
										new String[] { "UpdateSites" });
					modelContext.forgetAttributes(blueprint.getBlueprint());
					modelContext.forgetSets(
							blueprint.getPersonalBlueprint(),
							new String[] { "RequiredCapabilities" });
					RealmUpdateSiteSet personalUpdateSiteSet = blueprint.getPersonalBlueprint()
							.getAdditionalUpdateSites();
					if (personalUpdateSiteSet != null)
						modelContext
								.forgetSets(personalUpdateSiteSet,
										new String[] { "UpdateSites" });
					modelContext.forgetAttributes(blueprint
							.getPersonalBlueprint());
					modelContext.forgetAttributes(blueprint);

				} catch (Exception e) {
					Logger
							.getLogger(
									"com.privavik.pulse2.tools.explorer.ui.actions")
							.log(
									Level.SEVERE,
									MessageFormat
											.format(
													"Error deleting update sites from profile ({0})",
													blueprint.getTitle()), e);
					throw new RuntimeException(e);
				}

				// Resetting the selection and firing it through the managed form lets other parts
				// on the form react to the changed blueprint, not just the tree.
				StructuredSelection newSelection = new StructuredSelection(blueprint);
				explorerSectionPart.getTreeViewer().setSelection(newSelection);
				explorerSectionPart.getTreeViewer().refresh();
				explorerSectionPart.getManagedForm().fireSelectionChanged(
						explorerSectionPart, newSelection);

			}
		}
	}

	/**
	 * Returns the required capability in the p2 installable-unit namespace whose name equals the
	 * unit id. It searches the shared capabilities first and the user's own only when none of
	 * those matched. For unit id a.b, a shared capability named a.b wins over an own one, and null
	 * means neither list has it.
	 */
	private RealmBlueprintRequiredCapability getAdditionalSoftware(
			IInstallableUnit unit, RealmMemberBlueprint blueprint) {
		RealmBlueprintRequiredCapability extraIU = null;
		for (RealmBlueprintRequiredCapability cap : blueprint
				.getSharedRequiredCapabilities()) {
			if ("org.eclipse.equinox.p2.iu".equals(cap.getNamespace())
					&& cap.getName().equals(unit.getId())) {
				extraIU = cap;
				break;
			}
		}
		if (extraIU != null)
			return extraIU;

		for (RealmBlueprintRequiredCapability cap : blueprint
				.getYourRequiredCapabilities()) {
			if ("org.eclipse.equinox.p2.iu".equals(cap.getNamespace())
					&& cap.getName().equals(unit.getId())) {
				extraIU = cap;
				break;
			}
		}

		return extraIU;
	}

	/**
	 * Mirrors the checks in run, so the action is enabled exactly when run would open the dialog.
	 */
	protected boolean updateSelection(IStructuredSelection selection) {
		if (selection == null || selection.isEmpty()) {
			return false;
		}

		Object element = selection.getFirstElement();

		if (!(element instanceof RealmMemberBlueprint)) {
			return false;
		}

		RealmMemberBlueprint blueprint = (RealmMemberBlueprint) element;

		if (!canEdit(blueprint)) {
			return false;
		}

		if (blueprint.getUserUpdateSites().isEmpty()) {
			return false;
		}

		return true;
	}

	private boolean canEdit(RealmMemberBlueprint blueprint) {
		// allow this action if we can edit blueprint
		EnumSet permissions = PermissionsService.getPersonalPermissions(
				blueprint, ModelServices.getInstance().getCurrentUser(), null);
		// Null permissions for the current user mean no editing; otherwise either OWNER or EDIT is
		// enough.
		if (permissions == null) {
			return false;
		}

		if (!permissions.contains(RealmBlueprintPermissions.OWNER)
				&& !permissions.contains(RealmBlueprintPermissions.EDIT)) {
			return false;
		}

		return true;
	}
}
