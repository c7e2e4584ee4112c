/*
 * Adds a shared realm blueprint to the user's local profiles under a name the user chooses. The
 * action is enabled when the first selected element, after unwrapping, is a RealmBlueprint. When
 * run, it refuses freelance-only profiles if freelance is not enabled, and asks for a name
 * prefilled with the blueprint's title. It then sets up the local profile on a background job. If
 * a group was set through setGroup, the job also stores that group's name on the profile's
 * personal branding, creating the branding when none exists.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.FreelanceUtil;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class UseRealmBlueprintAction extends PulseBaseSelectionListenerAction {
    private TreeViewer viewer;
    /**
     * Set through setGroup and read later on the job thread; when it is null, the new profile gets
     * no group name.
     */
    private LazyBlueprintGroup group;
    
    /**
     * Blueprint selection action handler constructor
     */
    public UseRealmBlueprintAction( TreeViewer viewer ) {
        super( "Add to My Profiles..." );
        this.viewer = viewer;
        setToolTipText( "Add this profile to My Profiles" );
        setImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.add.action"));
		setDisabledImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.add.action.disabled" ));
    }

    public void run() {
        IStructuredSelection selection = getStructuredSelection(); 
        if( selection == null || selection.isEmpty() ) return;
        
        // Only the first selected element is considered, and only after unwrapping.
        final Object o = unwrap( selection.getFirstElement() );
        
        if ( !( o instanceof RealmBlueprint ) ) return;
        
        final RealmBlueprint selectedBlueprint = (RealmBlueprint) o;
        
        if (selectedBlueprint.requiresFreelance() && !FreelanceUtil.checkFreelanceEnabled()) {
			FreelanceUtil.warnUserThatFreelanceProfileUnavailable();
        	return;
        }
        
        
		String name = null;
		Shell shell = PulseExplorerActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		// The dialog is prefilled with the blueprint's title; cancelling leaves name null, so no
		// job is scheduled.
		InputDialog dialog = new InputDialog(shell, "Add to My Profiles", "Enter a name for the profile.", selectedBlueprint.getTitle(), getInputValidator());
		if (dialog.open() == Window.OK)
			name = dialog.getValue();
		
		final String finalBlueprintName = name;

        if (name != null) {
			final Display display = viewer.getTree().getDisplay();
			// The setup runs on a job thread, so the input dialog has already closed and the UI
			// stays responsive while the profile is created.
			Job job = new Job(MessageFormat.format("Adding profile {0}...", finalBlueprintName)) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
	    				// This runs on a job thread, not the UI thread. Any failure, including the
	    				// IllegalStateException from getOrCreatePersonalBranding, is logged and
	    				// returned as the job's error status.
	    				LazyBlueprint localBlueprint = ModelServices.getInstance().setupRealmBlueprintForUser( selectedBlueprint, finalBlueprintName );
	    				// The group name is applied to the freshly created local blueprint, not to
	    				// the shared realm blueprint.
	    				if( group != null ) {
	    					getOrCreatePersonalBranding( localBlueprint ).setGroupName( group.getName() );
	    				}
	    			}
	    			catch( Exception e ) {
	    				Logger.getLogger( "com.privavik.pulse2.tools.explorer.ui.actions" ).log( Level.SEVERE, "Error setting up profile ({0}): {1}", new Object[] {selectedBlueprint.getTitle(), e.getLocalizedMessage()} ); //$NON-NLS-1$ //$NON-NLS-2$
	    				return new Status( IStatus.ERROR, PulseExplorerActivator.PLUGIN_ID, MessageFormat.format( "Error setting up profile {0}", selectedBlueprint.getTitle() ), e ); //$NON-NLS-1$
	    			}
	                if (display.isDisposed())
	                	return Status.OK_STATUS;
					return Status.OK_STATUS;
				}
			};
			// LONG priority lets shorter jobs run ahead of this setup.
			job.setPriority(Job.LONG);
			job.schedule();
        }
    }

    
    private IInputValidator getInputValidator() {
		return new BlueprintNameValidator("");
	}

	/**
	 * Enables the action only when the first selected element unwraps to a RealmBlueprint; any
	 * further elements are ignored.
	 */
	protected boolean updateSelection( IStructuredSelection selection ) {
        if( selection == null || selection.isEmpty() ) return false;
        final Object o = unwrap( selection.getFirstElement() );
        return o instanceof RealmBlueprint;
    }

	public void setGroup( LazyBlueprintGroup group ) {
		this.group = group;
	}
	
	private ClientBlueprintBranding getOrCreatePersonalBranding( LazyBlueprint blueprint ) {
		// An existing branding in PERSONAL scope is reused, so the group name lands on the same
		// object instead of a second branding being added.
		ClientBlueprintBranding branding = getBrandingIfExists( blueprint.getRequirementsByScope( ClientBlueprintRequirementScope.PERSONAL ) );
		if( branding == null ) {
			branding = new ClientBlueprintBranding();
			try {
				// The new branding is registered in PERSONAL scope, and each checked failure is
				// rethrown unchecked.
				blueprint.addRequirement( ClientBlueprintRequirementScope.PERSONAL, branding );
			}
			catch( ConflictingRequirementsException e ) {
				throw new IllegalStateException( e );
			}
			catch( InvalidRequirementException e ) {
				throw new IllegalStateException( e );
			}
			catch( UnmodifiableScopeException e ) {
				throw new IllegalStateException( e );
			}
		}
		return branding;
	}
	
	private ClientBlueprintBranding getBrandingIfExists( SortedSet<ClientBlueprintRequirement> requirements ) {
		// Returns the first branding in the sorted set's iteration order, or null when the set
		// holds none.
		for( Iterator<ClientBlueprintRequirement> it = requirements.iterator(); it.hasNext(); ) {
			ClientBlueprintRequirement candidate = it.next();
			if( candidate instanceof ClientBlueprintBranding ) {
				return (ClientBlueprintBranding) candidate;
			}
		}
		return null;
	}
	
}
