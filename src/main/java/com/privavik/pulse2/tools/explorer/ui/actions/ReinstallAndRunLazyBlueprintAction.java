/*
 * Reinstalls the profile of a single installed lazy blueprint and then launches it through an
 * embedded run action set to full validation. updateSelection enables the action for exactly one
 * installed blueprint that is not orphaned from the server, and it forwards every selection to the
 * run action so that both work on the same element. run asks for confirmation and refuses while
 * any blueprint of the same user is busy. It then takes and checks the profile lock, deletes the
 * launcher and configuration files and the p2 profile, and releases the lock. Only after that does
 * it start the run action.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.OnlyLockResultLocalizer;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.tools.explorer.ui.ExplorerP2Services;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.view.PulseExplorerMasterDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class ReinstallAndRunLazyBlueprintAction extends
        PulseBaseSelectionListenerAction {

	private RunLazyBlueprintAction runAction;
	
    public ReinstallAndRunLazyBlueprintAction(PulseExplorerMasterDetails ui) {
        super("Reinstall then Run...");
        setToolTipText("Reinstall this profile and then run");
        
        // This action owns the run action, which receives selections only through updateSelection.
        runAction = new RunLazyBlueprintAction();
        runAction.setFullValidate(true);
    }

    public void run() {
    	IStructuredSelection selection = getStructuredSelection();
		if (selection == null || selection.isEmpty()) {
			return;
		}
		
		// Tree wrappers are unwrapped so that a wrapped blueprint is treated the same as the bare
		// model.
		Object element = unwrap(selection.getFirstElement());
		if (! (element instanceof LazyBlueprint)) {
			return;
		}
		LazyBlueprint blueprint = (LazyBlueprint) element;

        LazyBlueprintsMonitor monitor = LazyBlueprintsMonitor.getMonitorForUser(blueprint.getUserID());
		if (monitor != null) {
			// The loop covers all of the user's blueprints, including the selected one, and the
			// warning names the first busy one found. No lock is held during this check.
			for (LazyBlueprint oneBlueprint : monitor.getBlueprints()) {
	        	if (oneBlueprint.getTransientContext().isBusy()) {
	        		String message = MessageFormat.format("The profile {0} can not be run since another profile is already being updated; please wait for {1} to finish updating.", 
	        				blueprint.getBranding().getTitle(), oneBlueprint.getBranding().getTitle());
	        		MessageDialog.openWarning(Display.getCurrent().getActiveShell(), "Another Operation in Progress", message);
	        		return;
	        	}
			}
		}
    	
    	String title = "Reinstall Profile";
    	String message = "Reinstalling a profile will not require redownloading of software, though there is always the chance that this can impact limited settings manually configured in the profile.  Only use this function for profiles that you are having issues running or experiencing unexpected behavior.\n\n" +
    			"Are you sure you want to reinstall " + blueprint.getBranding().getTitle() + "?";
    	
        Shell shell = PulseExplorerActivator.getDefault().getWorkbench()
                .getActiveWorkbenchWindow().getShell();

        // Cancelling the question leaves the profile untouched.
        boolean result = MessageDialog.openQuestion(shell, title, message);
        if (!result) {
            return;
        }
    
        ClientBlueprint install = blueprint.lookupBlueprint();
        IProfile p = install.getProfile();
        
        // A failure to get the lock is logged and shown, and the reinstall stops.
        ProfileLock profileLock = null;
        try {
        	// The profile's install folder property gives the directory to lock. The same folder
        	// is used later for repair registration and file deletion.
        	profileLock = ProfileLock.getProfileLock(new File(p.getProperty(IProfile.PROP_INSTALL_FOLDER)), 2);
        } catch (LockFailedException e1) {
        	Logger.getLogger(ReinstallAndRunLazyBlueprintAction.class.toString()).log(Level.WARNING, "Unable to obtain profile lock", e1);
        	MessageDialog.openError(Display.getDefault().getActiveShell(), "Reinstall then Run Aborted", "Reinstall then Run can not be used for " + blueprint.getBranding().getTitle() + " at this time.  Please shut down other processes using this profile or perform the update from the other process.");
        	return;
        }

        try {
            // If verifyOnlyLock does not report OK, the action stops with its localized reason,
            // and the finally block still releases the lock.
            OnlyLockResult onlyLock = profileLock.verifyOnlyLock();
            if (!onlyLock.isOK()) {
                String reason = OnlyLockResultLocalizer.localize(onlyLock);
                MessageDialog.openError(Display.getDefault().getActiveShell(), "Reinstall then Run Aborted", "Reinstall then Run can not be used for " + blueprint.getBranding().getTitle() + " at this time." + "  " + reason + "  Please shut down other processes using this profile or perform the update from the other process.");
                return;
            }

            // The install folder and cache directory are registered for repair while the lock is
            // still held, before any files or the profile are deleted.
            SessionServices.registerBlueprintDefaultDirForRepair(install, new File(p.getProperty(IProfile.PROP_INSTALL_FOLDER)), new File(p.getProperty(IProfile.PROP_CACHE)));
            
            this.deleteProfileConfigFiles(p);
            
            // The p2 profile is removed last inside the lock, after its configuration files are
            // gone.
            ExplorerP2Services.getInstance().deleteProfile(install);
        } finally {
        	if (profileLock != null) {
        		// Runs on every exit from the try block, including the aborted lock check and any
        		// exception from the deletions.
        		profileLock.release();
        	}
        }
        
        // Reached only when every step above has succeeded. The run action works on the selection
        // forwarded in updateSelection, and it starts after the lock has been released.
        runAction.run();
    }

    /**
     * Deletes the launcher configuration file and then, under the configuration directory of the
     * install folder, config.ini, platform.xml, bundles.info and dropins.txt. Delete results are
     * not checked. A missing install folder or configuration directory ends the method early.
     */
    private void deleteProfileConfigFiles(IProfile profile) {
    	File profileDirectory = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
    	if (!profileDirectory.exists()) {
    		return;
    	}
    	
    	// Delete the launcher configuration file
    	File deleteTarget = P2LauncherServices.getDefault().getLauncherConfigurationFile(profile);
    	if (deleteTarget.exists()) {
    		deleteTarget.delete();
    	}
    	
    	// Grab the config directory
    	File configDirectory = new File(profileDirectory, "configuration");
    	if (!configDirectory.exists()) {
    		return;
    	}
    
    	// Delete config files
    	deleteTarget = new File(configDirectory, "config.ini");
    	if (deleteTarget.exists()) {
    		deleteTarget.delete();
    	}
    	deleteTarget = new File(configDirectory, "org.eclipse.update" + File.separator + "platform.xml");
    	if (deleteTarget.exists()) {
    		deleteTarget.delete();
    	}
    	deleteTarget = new File(configDirectory, "org.eclipse.equinox.simpleconfigurator" + File.separator + "bundles.info");
    	if (deleteTarget.exists()) {
    		deleteTarget.delete();
    	}
    	// .refresh-dropins is not deleted but created or overwritten with the current time as
    	// text. An I/O failure while writing it is ignored, and the remaining deletion still
    	// happens.
    	deleteTarget = new File(configDirectory, ".refresh-dropins");
    	try {
	    	FileOutputStream output = new FileOutputStream(deleteTarget);
	    	try {
	    		output.write(new Date().toString().getBytes());
	    		output.close();
	    	} finally {
	    		output.close();
	    	}
    	} catch (IOException err) {
    		// ignore
    	}
    	deleteTarget = new File(configDirectory, "com.privavik.pulse2.client.targetcfg.ui" + File.separator + "dropins.txt");
    	if (deleteTarget.exists()) {
    		deleteTarget.delete();
    	}
    }
    
    protected boolean updateSelection(IStructuredSelection selection) {
    	// The selection is forwarded before any check, so the run action always sees the current
    	// selection, even when this action disables itself.
    	runAction.selectionChanged(selection);
    	
		// Enablement needs exactly one selected element, while run only looks at the first element
		// of a non-empty selection.
		if (selection == null || selection.size() != 1) {
        	return false;
		}
		
		Object element = unwrap(selection.getFirstElement());
		if (! (element instanceof LazyBlueprint)) {
			return false;
		}

		LazyBlueprint blueprint = (LazyBlueprint) element;
		
		if (blueprint.isOrphanedFromServer()) {
			return false;
		}
		
		// Only an installed blueprint can be reinstalled; an installed but busy one stays enabled,
		// and run() then warns and stops.
		if (!blueprint.isInstalled()) {
        	return false;
		}
		return true;
	}
}
