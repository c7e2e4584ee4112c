/*
 * Adds a shared, customized realm blueprint to My Profiles, unless a local blueprint already
 * carries its id. Selection handling and freelance gating come from the parent class, which calls
 * canRunAction and doFreelanceRun. unwrap maps authorized-member and authorized-group tree rows to
 * their blueprint, so those rows behave like the blueprint itself. The add runs on a background
 * job, and the tree is refreshed on the UI thread once the job succeeds.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.FreelanceUtil;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.text.MessageFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;

public class UseRealmCustomizedBlueprintAction extends FreelanceEnabledSelectionListenerAction {
	protected TreeViewer viewer;

    /**
     * Blueprint selection action handler constructor
     */
    public UseRealmCustomizedBlueprintAction( TreeViewer viewer ) {
        super( "Add to My Profiles..." );
        
        this.viewer = viewer;
        // The tooltip is produced by convertToolTipText from the text this class returns in
        // getOriginalToolTipText.
        setToolTipText( convertToolTipText(getOriginalToolTipText()));
        setImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.add.action"));
		setDisabledImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.add.action.disabled" ));
    }
    
    @Override
    protected String getOriginalText() {
    	return "Add to My Profiles...";
    }
    
    @Override
    protected String getOriginalToolTipText() {
    	return "Add this profile to My Profiles";
    }

	@Override
	public void doFreelanceRun() {
        IStructuredSelection selection = getStructuredSelection(); 
        if( selection == null || selection.isEmpty() ) return;
    	
        // A profile already present in My Profiles gets an error box, and the method stops before
        // any job is created.
        if (!canRunAction(selection)) {
    		MessageBox dlg = new MessageBox(viewer.getTree().getParent().getShell(), SWT.ICON_ERROR );
    		dlg.setText("Profile already exists");
    		dlg.setMessage("You can not add a shared profile twice. " + System.getProperty("line.separator") +
    				"This profile is already available in \"My Profiles\"");
    		dlg.open();
    		return;
        }
        
        
        final Object o = unwrap( selection.getFirstElement() );
        
        if ( !( o instanceof RealmCustomizedBlueprint) ) return;
        
        final RealmCustomizedBlueprint selectedBlueprint = (RealmCustomizedBlueprint) o;
        
        // Freelance-only profiles are refused with a warning when freelance is not enabled.
        if (selectedBlueprint.requiresFreelance() && !FreelanceUtil.checkFreelanceEnabled()) {
			FreelanceUtil.warnUserThatFreelanceProfileUnavailable();
			return;
		}
        
        // No name is asked for: the blueprint's own title labels the job, and a null title means
        // nothing is added.
        final String name = selectedBlueprint.getTitle();

        if (name != null) {
			final Display display = viewer.getTree().getDisplay();
			Job job = new Job(MessageFormat.format("Adding profile {0}...", name)) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						ModelServices.getInstance().addToMyProfiles( selectedBlueprint );
	    			}
	    			catch( Exception e ) {
	    				Logger.getLogger( "com.privavik.pulse2.tools.explorer.ui.actions" ).log( Level.SEVERE, "Error setting up profile ({0}): {1}", new Object[] {selectedBlueprint.getTitle(), e.getLocalizedMessage()} ); //$NON-NLS-1$ //$NON-NLS-2$
	    				return new Status( IStatus.ERROR, PulseExplorerActivator.PLUGIN_ID, MessageFormat.format( "Error setting up profile {0}", selectedBlueprint.getTitle() ), e ); //$NON-NLS-1$
	    			}
	                // The refresh must run on the UI thread, so it is posted with asyncExec, and
	                // it is skipped when the display is already disposed.
	                if (!display.isDisposed())
	                	display.asyncExec( new Runnable () {
	                		public void run() {
	                			viewer.refresh(true);
	                		}
	                	});
					return Status.OK_STATUS;
				}
			};
			job.setPriority(Job.LONG);
			job.schedule();
        }
    }


    @Override
	protected boolean canRunAction( IStructuredSelection selection ) {
        if( selection == null || selection.isEmpty() ) return false;
        final Object o = unwrap( selection.getFirstElement() );
        if( !( o instanceof RealmCustomizedBlueprint ) ) {
        	return false;
        }
        RealmCustomizedBlueprint realmCustomizedBlueprint = (RealmCustomizedBlueprint) o;
        
        return getExistingLazyBlueprint( realmCustomizedBlueprint ) == null;
    }
    
    
	private LazyBlueprint getExistingLazyBlueprint( RealmCustomizedBlueprint additionalBlueprint ) {
		// Local copies are found by the marker "rcb-" followed by the shared blueprint's id; an id
		// of 42 is matched as "rcb-42".
		final String id = "rcb-" + additionalBlueprint.getId();
		LazyBlueprint[] blueprints = ModelServices.getInstance().getBlueprintsMonitor().getBlueprints();
		// Matches are keyed by title in a TreeMap, so with several matches the one whose title
		// sorts first is returned, and of matches sharing a title only the last one seen is kept.
		Map<String, LazyBlueprint> matchingBlueprintTitleMap = new TreeMap<String, LazyBlueprint>();
		for ( LazyBlueprint candidate : blueprints ) {
			if( candidate.containsID( id ) ) {
				matchingBlueprintTitleMap.put( candidate.getBranding().getTitle(), candidate );
			}
			
		}
		
		if( !matchingBlueprintTitleMap.isEmpty() ) {
			return matchingBlueprintTitleMap.values().iterator().next();
		}
		
		return null;
	}
    
    
    @Override
    protected Object unwrap( Object o ) {
    	// Authorized member and group rows stand for their blueprint, so selecting one acts on
    	// that blueprint; anything else goes to the parent's unwrap.
    	if( o instanceof RealmCustomizedBlueprintAuthorizedMember ) {
    		return ((RealmCustomizedBlueprintAuthorizedMember) o).getBlueprint();
    	}
    	
    	if( o instanceof RealmCustomizedBlueprintAuthorizedGroup ) {
    		return ((RealmCustomizedBlueprintAuthorizedGroup) o).getBlueprint();
    	}
    	
    	return super.unwrap( o );
    }
}
