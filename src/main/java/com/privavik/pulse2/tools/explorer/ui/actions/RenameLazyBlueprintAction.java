/*
 * Renames the one selected LazyBlueprint by writing a title into its personal-scope branding
 * requirement. The run method opens RenameBlueprintDialog with a validator built from the current
 * title. On OK it stores the new name, and on the dialog's custom SELECT_TAB result it opens the
 * collaboration tab instead. The blueprint field holds the selection only while run executes, and
 * every private helper reads it, so they may only be called between its assignment and its reset.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.tab.collaboration.CollaborationTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.tools.explorer.ui.dialogs.RenameBlueprintDialog;
import com.privavik.pulse2.tools.explorer.ui.view.PulseExplorerMasterDetails;

import java.util.SortedSet;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class RenameLazyBlueprintAction extends PulseBaseSelectionListenerAction {

    private final Shell shell;
    private final PulseExplorerMasterDetails masterDetails;
    /**
     * Assigned at the start of run and set back to null at its end; the helpers dereference it
     * without a null check.
     */
    private LazyBlueprint blueprint;

    public RenameLazyBlueprintAction(Shell shell, PulseExplorerMasterDetails masterDetails){
        super("Rename...");
        this.shell = shell;
        this.masterDetails = masterDetails;
        
        this.setText("Rename...");
        this.setToolTipText("Rename profile");
    }
    
    @Override
    public void run() {
        IStructuredSelection selection = getStructuredSelection();
        // Repeats the enablement test, so run does nothing unless exactly one LazyBlueprint is
        // selected.
        if ( ! canRunAction(selection)) {
            return;
        }
        Object selectedObject = selection.getFirstElement();
        if (!(selectedObject instanceof LazyBlueprint)) {
        	return;
        }
        blueprint = (LazyBlueprint) selectedObject;
        
        // The validator receives the title the blueprint shows now.
        BlueprintNameValidator validator = new BlueprintNameValidator(blueprint.getBranding().getTitle());
        
        RenameBlueprintDialog dialog = new RenameBlueprintDialog(shell, blueprint, validator);
        int dialogResultCode = dialog.open();
        // Any result other than OK or SELECT_TAB, such as a cancel, leaves the blueprint
        // untouched.
        if (dialogResultCode == Window.OK) {
        	renameBlueprint(dialog.getNewName());
        } else if (dialogResultCode == RenameBlueprintDialog.SELECT_TAB) {
        	// custom dialog result: open the collaboration page
        	selectCollaborationPage();
        }
        // clean up
        blueprint = null;
    }

    /**
     * Compares the entered name with the title the blueprint would show without a personal
     * branding: the shared branding's title if that exists and is non-null, otherwise the base
     * title. For example, with base title "Java Dev", entering "Java Dev" or an empty string
     * clears the personal title and shortcut name so the inherited title shows again, while
     * entering "My Java" sets both fields to "My Java".
     */
    private void renameBlueprint(final String newName) {
    	// Fetched or created before the comparison, so a personal branding requirement exists
    	// afterwards even when its fields are reset to null.
    	ClientBlueprintBranding branding = getOrCreateBranding(ClientBlueprintRequirementScope.PERSONAL);
    	ClientBlueprintBranding sharedBranding = getBrandingIfExists(ClientBlueprintRequirementScope.SHARED);
    	ClientBlueprintBranding baseBranding = getBrandingIfExists(ClientBlueprintRequirementScope.BASE);
    	
    	// use the title from shared or base blueprint
    	String title = (sharedBranding != null) ? sharedBranding.getTitle() : null;
    	if (title == null) {
    		title = baseBranding.getTitle();
    	}
    	// check if name was changed
    	if (title.equals(newName) || newName.length() == 0) {
    		// nope, reset and remove personal branding
    		branding.setTitle(null);
    		branding.setShortcutName(null);
    	} else {
    		// yes, we have a new name to set
    		branding.setTitle(newName);
    		branding.setShortcutName(newName);
    	}
    } 
    
    /**
     * Returns the first branding among the requirements of the given scope, adding a new empty one
     * to that scope when there is none. The three checked exceptions from addRequirement are
     * rethrown as IllegalStateException, so a rejected add aborts the rename with an unchecked
     * error.
     */
    private ClientBlueprintBranding getOrCreateBranding(ClientBlueprintRequirementScope scope) {
        SortedSet<ClientBlueprintRequirement> requirements = blueprint.getRequirementsByScope(scope);
        ClientBlueprintBranding branding = getBrandingIfExists(requirements);
        if (branding == null) {
            branding  = new ClientBlueprintBranding();
            try {
                blueprint.addRequirement(scope, branding);
            } catch (ConflictingRequirementsException e1) {
                throw new IllegalStateException(e1);
            } catch (InvalidRequirementException e1) {
                throw new IllegalStateException(e1);
            } catch (UnmodifiableScopeException e1) {
                throw new IllegalStateException(e1);                
            }
        }
        return branding;
    }

    private ClientBlueprintBranding getBrandingIfExists(ClientBlueprintRequirementScope scope) {
        SortedSet<ClientBlueprintRequirement> requirements = blueprint.getRequirementsByScope(scope);
        return getBrandingIfExists(requirements);
    }
    
    /**
     * Returns the first ClientBlueprintBranding in the set's sorted iteration order, or null when
     * the set is empty or holds no branding.
     */
    private ClientBlueprintBranding getBrandingIfExists(SortedSet<ClientBlueprintRequirement> requirements) {
        for (ClientBlueprintRequirement clientBlueprintRequirement : requirements) {
            if (clientBlueprintRequirement instanceof ClientBlueprintBranding) {
                return (ClientBlueprintBranding) clientBlueprintRequirement;
            }
        }       
        return null;
    }
    
    /**
     * Switches the blueprint page of the master-details view to its collaboration tab.
     */
    private void selectCollaborationPage() {
        masterDetails.getBlueprintPage().openTab(CollaborationTabFormPart.class);
    }

    @Override
    protected boolean updateSelection(IStructuredSelection selection) {
        return canRunAction(selection);
    }

    /**
     * Returns false for a null selection or for any size other than one, and otherwise true only
     * when the single element is a LazyBlueprint.
     */
    private boolean canRunAction(IStructuredSelection selection) {
        if (selection == null || selection.size() != 1) {
            return false;
        }
        
        return selection.getFirstElement() instanceof LazyBlueprint;
    }
 
}
