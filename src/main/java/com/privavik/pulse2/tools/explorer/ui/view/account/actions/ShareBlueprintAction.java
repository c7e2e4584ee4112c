/*
 * Implements an action that starts the launcher wizard flow for sharing one of the user's profiles
 * with the group set through setCurrentGroup. It first checks that the user is not a placeholder.
 * It then builds an initial launcher state scoped to the group's realm and collects the blueprints
 * the user may change collaborators on. It passes them into a
 * ShareBlueprintBackgroundableOperation and runs the start transition. The resulting state drives
 * a blocking wizard dialog. Only when the wizard ends with OK does the action refresh the current
 * user and sync the group's blueprint data.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.CommonCollabUIActivator;
import com.privavik.pulse.client.common.collab.ui.internal.UserPermissionServices;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.client.contrib.ui.provisional.tablesection.TitledViewersScrolledComposite;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.launcher.transition.StartShareBlueprintWithGroupTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.launcher.ui.LauncherFlowWizard;
import com.privavik.pulse2.client.launcher.ui.wizard.DynamicWizardDialog;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.maynstall.common.util.DeploymentDefaults;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class ShareBlueprintAction extends Action {
	
	/**
	 * Must be set before run is called, because run reads the group's realm without a null check.
	 */
	private ClientGroup currentGroup;
	private TitledViewersScrolledComposite titledComposite;

	public ShareBlueprintAction(TitledViewersScrolledComposite titledComposite) {
		super("Share...",
				PulseExplorerActivator.getImageDescriptor("/icons/actions16/Add12.png"));
		
		this.titledComposite = titledComposite;
	}
	
	@Override
	public void run() {
		// A placeholder user only gets a warning, and no flow is started.
		if (CommonCollabUIServices.getInstance().getUser().isPlaceholder()) {
			MessageDialog
					.openWarning(
							titledComposite.getShell(),
							"Unable to Proceed",
							"You are unable to start sharing this profile with a group while offline as doing so requires registration or login.");
			return;
		}
		
		// The same realm scope is used to initialize the flow and to look up the dialog's branding
		// images.
		RealmScope scope = new RealmScope(currentGroup.getRealm().getRealmID());
		Map<String, Object> context = new HashMap<String, Object>();
		InitialState initialState;
		try {
			// Starts from an empty context map. An IOException is logged as a warning, and the
			// action ends without a dialog.
			initialState = LauncherFlowFactory.initialize(context, scope);
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not initialize to share with a group", e);
			return;
		}
		
		ClientUser user = CommonCollabUIServices.getInstance().getUser();
		LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser(user.getID());
		Set<ClientBlueprint> existingShares = monitor.getBlueprintsForSharing(currentGroup);
		// Drops blueprints whose collaborators the user cannot change. It removes them through the
		// iterator so the set can be modified while it is being walked.
		Iterator<ClientBlueprint> itr = existingShares.iterator();
		while (itr.hasNext()) {
			ClientBlueprint cb = itr.next();
			if (!UserPermissionServices.canChangeCollaborativeUsers(user, monitor.getBlueprintFor(cb))) {
				itr.remove();
			}
		}
		
		// The operation receives the filtered set and the flow, and it becomes the step that opens
		// profile selection.
		StartShareBlueprintWithGroupTransition shareWithGroup = initialState.viaStartShareWithGroup(new ShareBlueprintBackgroundableOperation(user, currentGroup, existingShares, initialState.getFlow()));
		shareWithGroup.setUser(user);
		
		State state;
		try {
			// Runs the transition on the UI thread with a NullProgressMonitor, so no progress is
			// shown. A failure is logged and the action ends.
			state = shareWithGroup.transition(new NullProgressMonitor());
		} catch (TransitionFailedException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not initialize to share with a group", e);
			return;
		}
		
		LauncherFlowWizard wiz;
		try {
			wiz = new LauncherFlowWizard(state);
		} catch (CoreException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not initialize to share with a group", e);
			return;
		}
		// Overrides configureShell to title the window with the product name and to set 32- and
		// 16-pixel branding icons for the realm scope.
		DynamicWizardDialog dwd = new DynamicWizardDialog(titledComposite.getShell(), wiz) {
			@Override
			protected void configureShell(Shell newShell) {
				super.configureShell(newShell);
				newShell.setText(DeploymentDefaults.getProductName());
				Image image = CommonCollabUIActivator.getImage(scope,
						"com.privavik.pulse.client.image.pulse.branding.32");
				Image image16 = CommonCollabUIActivator.getImage(scope,
						"com.privavik.pulse.client.image.pulse.branding.16");
				newShell.setImages(new Image[] { image, image16 });
			}
		};
		dwd.setTitle("Share Profile With Group");
		// Blocking makes open return only after the wizard closes, so its result can be checked on
		// the next line.
		dwd.setBlockOnOpen(true);

		// Cancelling changes nothing. Only on OK is the user refreshed and the group's blueprint
		// synced, and a sync failure is only logged.
		if (dwd.open() == Window.OK) {
			CommonCollabUIServices.getInstance().refreshCurrentUser();
			try {
				ModelServices.getInstance().syncBlueprint(currentGroup);
			} catch (CoreException e) {
				Logger.getLogger(getClass().getName()).log(Level.SEVERE, "Can not update group blueprint data", e);
			}
		}
	}

	public void setCurrentGroup(ClientGroup currentGroup) {
		this.currentGroup = currentGroup;
	}

}
