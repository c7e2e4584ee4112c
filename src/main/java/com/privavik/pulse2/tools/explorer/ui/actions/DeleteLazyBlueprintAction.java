/*
 * Deletes the profiles (blueprints) and empty blueprint groups selected in the explorer tree.
 * run() first checks every selected blueprint and stops before any deletion if one is busy or its
 * install folder is in use elsewhere. removeBlueprints then rejects blueprints whose transient
 * context is busy and gets per-blueprint choices from a dialog. A background Job sends a single
 * "deleteBlueprints" request to the server, deletes the blueprints locally through their monitor,
 * and then moves the tree selection on the UI thread. updateSelection enables the action, and the
 * nested BlueprintDeleteRequest carries each blueprint's dialog choices into the Job.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.internal.UserPermissionServices;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.OnlyLockResultLocalizer;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;
import com.privavik.pulse2.tools.explorer.ui.dialogs.DeleteLazyBlueprintsDialog;
import com.privavik.pulse2.tools.explorer.ui.view.PulseExplorerMasterDetails;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.w3c.dom.Element;

public class DeleteLazyBlueprintAction extends BaseSelectionListenerAction {
    
    /**
     * Tree used to find the shell, read the current selection, and choose and apply the selection
     * after a deletion.
     */
    protected final TreeViewer viewer;
    /**
     * Only used when no element remains to select after a deletion.
     */
    protected final PulseExplorerMasterDetails masterDetails;
    protected boolean deleteInstall = false;
  
    public DeleteLazyBlueprintAction(final TreeViewer viewer, PulseExplorerMasterDetails masterDetails) {
        super("Delete");
        this.viewer = viewer;
        this.masterDetails = masterDetails;
        setToolTipText("Delete");
        setImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(),
                "com.privavik.pulse.explorer.image.delete.action"));
        setDisabledImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(),
                "com.privavik.pulse.explorer.image.delete.action.disabled"));
    }
 
    public void run() {
        IStructuredSelection selection = getStructuredSelection();
   	    if (selection == null || selection.isEmpty()) {
        	return;
        }
   	    List<LazyBlueprint> selectedBlueprints = getSelectedBlueprints(selection);
   	    List<LazyBlueprintGroup> selectedGroups = getSelectedGroups(selection);
   	    if (selectedBlueprints.isEmpty() && selectedGroups.isEmpty()) {
   	    	return; // non profile elements selected, not our problem.
   	    }
   	    // The first blueprint that fails a check ends the whole run, so a selection is deleted
   	    // either in full or not at all.
   	    for (LazyBlueprint blueprint : selectedBlueprints) {
    		if (blueprint.getMonitor().isBusy()) {
    			MessageDialog.openWarning(getShell(), "Unable to Proceed", "You are unable to delete profiles while installing another profile.");
    			return;
    		}
    		
    		if (blueprint.isInstalled()) {
				try {
	    			// An install folder that cannot be locked raises LockFailedException, which is
	    			// handled below as "in use".
	    			ProfileLock lock = ProfileLock.getProfileLock(blueprint.getInstallFolder(), 3);
	    			try {
						// The result must be OK to go on; otherwise its localized reason is put
						// into the error message.
						OnlyLockResult result = lock.verifyOnlyLock();
						if (!result.isOK()) {
							String message = OnlyLockResultLocalizer.localize(result);
		    				lock.release();
		    				MessageDialog.openError(Display.getDefault().getActiveShell(), "Profile Deletion Aborted", "Installation for " +
	    		    				blueprint.getBranding().getTitle() +
	    		    				" can not be deleted at this time.  " +
	    		    				message + "  Please shut down other processes using this profile to delete this software.");
	    		    		return;
						}
					} finally {
						// The lock is released on every path, so it is never held while the
						// deletion runs.
						lock.release();
					}
				} catch (LockFailedException e) {
		    		MessageDialog.openError(Display.getDefault().getActiveShell(), "Profile Deletion Aborted", "Installation for " +
		    				blueprint.getBranding().getTitle() +
		    				" can not be deleted at this time.  " +
		    				"Please shut down other processes using this profile to uninstall this software.");
		    		return;
		    	} 
    		}
    	}
        
		// Blueprints are handled before groups, but removeBlueprints only schedules a Job, so the
		// groups below are removed even if that dialog is cancelled.
		if (!selectedBlueprints.isEmpty()) {
			removeBlueprints(selectedBlueprints);
		}
		if (!selectedGroups.isEmpty()) {
			LazyBlueprintsMonitor monitor = ModelServices.getInstance().getBlueprintsMonitor();
			for (LazyBlueprintGroup group : selectedGroups) {
				// Only groups that have no blueprints are removed; groups that still have
				// blueprints are skipped without a message.
				if (!group.hasBlueprints()) {
					monitor.removeGroup(group);
				}
			}
		}
    }
    
    private void removeBlueprints(List<LazyBlueprint> list) {
    	for (LazyBlueprint blueprint : list) {
    		// One busy blueprint cancels the whole list before the dialog is shown.
    		if (blueprint.getTransientContext().isBusy()) {
    			String title = "Profile Being Updated";
    			String msg = MessageFormat.format("The {0} profile is currently being updated; please wait until the profile changes are complete before deleting this profile.", 
    					blueprint.getBranding().getTitle());
    			MessageDialog.openWarning(getShell(), title, msg);
    			return;
    		}
    	}
        Set<BlueprintDeleteRequest> requests = confirmRequest(list);
		// A null result means the dialog was cancelled; an empty set means no requests came back.
		// In both cases nothing is scheduled.
		if (requests == null || requests.isEmpty()) {
			return;
		}
		//delete request and refresh RMBs
		new Job("deleting profiles") {
            @Override
            protected IStatus run(final IProgressMonitor monitor) {
            	
				// Work is counted as two units per request, one half for the server call and one
				// half for the local delete; for example, 3 requests give 6 units, 3 reported
				// after execute() and 3 handed to the local delete as a child monitor.
				final SubMonitor subMon = SubMonitor.convert(monitor, "Deleting profiles...", requests.size() * 2);
				
				MaynstallActionRequest deleteRequest = new MaynstallActionRequest();
				deleteRequest.setAction("deleteBlueprints");
				
				final List<LazyBlueprint> toDelete = new ArrayList<LazyBlueprint>();
				// Every chosen blueprint is deleted locally, but only those with an "rmb-" ID that
				// are not orphaned from the server get an element in the server request.
				for (BlueprintDeleteRequest brequest : requests) {
					toDelete.add(brequest.getBlueprint());
					
					String bid = brequest.getBlueprint().getPrimaryID();
					
					//issue a RMB request to delete the RMBs
					if (bid.startsWith("rmb-") && !brequest.getBlueprint().isOrphanedFromServer()) {
						// The 4 characters of the "rmb-" prefix are removed, so "rmb-42" is sent
						// as rmbID "42".
						bid = bid.substring(4);
						Element bElement = MaynstallElements.createElement(deleteRequest.getRequestData(), "blueprint");
						bElement.setAttribute("rmbID", bid);
						// removeRCB carries the dialog's delete-profile choice, and removeRMB
						// carries the remove-from-my-profiles choice.
						bElement.setAttribute("removeRCB", Boolean.toString(brequest.isDeleteProfile()));
						bElement.setAttribute("removeRMB", Boolean.toString(brequest.isRemoveFromMyProfiles()));
					}
				}
				try {
					// The request is executed even if no blueprint element was added to it.
					deleteRequest.execute();
					subMon.worked(requests.size());
					// The first blueprint's monitor deletes the whole list; toDelete cannot be
					// empty here because requests was checked to be non-empty.
					toDelete.iterator().next().getMonitor().delete(toDelete, subMon.newChild(requests.size(), SubMonitor.SUPPRESS_ALL_LABELS));
					
					// refresh the current user so the deletion is reflected right away
					CommonCollabUIServices.getInstance().refreshCurrentUser();
					
					// The new selection is worked out on the UI thread because it reads the
					// viewer's content provider, filters and comparator.
					Display.getDefault().asyncExec(new Runnable() {						
						@Override
						public void run() {
							ISelection newSelection = calculateNewSelection(toDelete);
							DeleteLazyBlueprintAction.this.setNewSelection(newSelection);
						}
					});
				} catch(Exception ex) {
					// Any exception, whether from the server request or the local delete, ends up
					// here, and the error dialog is posted to the UI thread.
					Logger.getLogger(DeleteLazyBlueprintAction.class.getName()).log(Level.WARNING, "Unable to delete blueprints from the server", ex);
					Display.getDefault().asyncExec(new Runnable() {						
						@Override
						public void run() {
							MessageDialog.openError(Display.getDefault().getActiveShell(), "Unable to Delete Profile(s)", "Unable to delete the requested profile(s) at this time; please try again later.");
						}
					});
				}
            	// The Job reports OK even after a failure; the failure is only shown through the
            	// log and the dialog.
            	return Status.OK_STATUS;
            }
        }.schedule();
    }
    
    /**
     * One instance is created per blueprint, and the dialog edits it. canDeleteProfile is fixed
     * when the instance is built, from an ownership check against the current user, and
     * deleteProfile starts as true only for blueprints that are not shared.
     */
    static public final class BlueprintDeleteRequest {
    	
    	private final LazyBlueprint blueprint;
    	private final boolean canDeleteProfile;
    	private boolean removeFromMyProfiles = true;
    	private boolean deleteProfile = false;
    	
    	public BlueprintDeleteRequest(LazyBlueprint blueprint) {
    		this.blueprint = blueprint;
    		this.canDeleteProfile = UserPermissionServices.isOwnerOfBlueprint(CommonCollabUIServices.getInstance().getUser(), blueprint);
    		deleteProfile = !blueprint.isShared();
    	}
    	
    	public LazyBlueprint getBlueprint() {
    		return blueprint;
    	}
    	
    	public boolean canDeleteProfile() {
    		return this.canDeleteProfile;
    	}

		public boolean isRemoveFromMyProfiles() {
			return removeFromMyProfiles;
		}

		public boolean isDeleteProfile() {
			return deleteProfile;
		}

		public void setRemoveFromMyProfiles(boolean removeFromMyProfiles) {
			this.removeFromMyProfiles = removeFromMyProfiles;
		}

		public void setDeleteProfile(boolean deleteProfile) {
			// A request to delete the profile is turned into false when the user may not delete
			// it; false is always accepted.
			if (deleteProfile) {
				if (!canDeleteProfile) {
					deleteProfile = false;
				}
			}
			this.deleteProfile = deleteProfile;
		}
    }
    
    private Set<BlueprintDeleteRequest> confirmRequest(List<LazyBlueprint> list) {
    	DeleteLazyBlueprintsDialog dialog = new DeleteLazyBlueprintsDialog(getShell(), list);
		// Gives the dialog's requests only on OK; any other return code gives null.
		if (dialog.open() == Window.OK) {
			return dialog.getRequests();
		}
		return null;
    }
    
    /**
     * Example: with visible elements [A, B, C, D] and [B, C] removed, A is chosen; with [A, B]
     * removed, there is no earlier element, so C is chosen. If neither search finds an element,
     * the last visible element is chosen. Matching uses equals(), and the list must not be empty
     * because its first sorted entry is read.
     */
    protected ISelection calculateNewSelection(List<LazyBlueprint> elementsToRemove) {
		final Object[] existing = getViewerElements();
		final Object[] newSelection = elementsToRemove.toArray();
				
		// The removed elements are sorted with the viewer's comparator so that "first" is the
		// first one in display order.
		ViewerComparator sorter = viewer.getComparator();
		if (sorter != null) {
			sorter.sort(viewer, newSelection);				
		}
		
		// prefer the closest remaining element before the first removed one, otherwise the next remaining one after it
		final Object first = newSelection[0];
		Object previous = null;
		boolean foundMark = false;
		for (int j = 0; j < existing.length; j++) {
			final Object existingChecker = existing[j];				
			if (foundMark) {
				if (!elementsToRemove.contains(existingChecker)) {
					return new StructuredSelection(existingChecker);
				}
			} else if (existingChecker.equals(first)) {
				if (previous != null) {
					return new StructuredSelection(previous);
				}
				foundMark = true;
			} else if (!elementsToRemove.contains(existingChecker)) { 
				previous = existingChecker;
			} 
		}
		
		if (existing.length > 0) {
			return new StructuredSelection(existing[existing.length - 1]);
		} else {
			return null;
		}
		
	}
	
	/**
	 * Only the input's top-level elements are collected, not tree children. Each viewer filter is
	 * applied, and then the viewer's comparator, so the order matches the visible top level.
	 */
	private Object[] getViewerElements() {
		ITreeContentProvider provider = (ITreeContentProvider)viewer.getContentProvider();
		List<Object> elements = new ArrayList<Object>(Arrays.asList(provider.getElements(viewer.getInput())));
		ViewerFilter[] filters = viewer.getFilters();
		if (filters != null) {
			for (ViewerFilter filter : filters) {
				for (Iterator<Object> iterator = elements.iterator(); iterator.hasNext();) {
					Object next = iterator.next();
					if (!filter.select(viewer, viewer.getInput(), next)) {
						iterator.remove();
					}
				}
			}
		}
			
		ViewerComparator sorter = viewer.getComparator();
		if (sorter != null) {
			Object[] sortedElements = elements.toArray();
			sorter.sort(viewer, sortedElements);
			return sortedElements;	
		} else {
			return elements.toArray();
		}
	}

    /**
     * Returns null when the viewer's control is missing or disposed.
     */
    private Shell getShell() {
    	Control control = getControl();
    	if (control == null) {
    		return null;
    	}
    	return control.getShell();
    }
    
    private Control getControl() {
    	final Control control = viewer.getControl();
    	if (control == null || control.isDisposed()) {
    		return null;
    	}
    	return control;
    }
    
    /**
     * Elements of other types in the selection are ignored here and in getSelectedGroups.
     */
    private List<LazyBlueprint> getSelectedBlueprints(final IStructuredSelection selection) {
        final List<LazyBlueprint> blueprints = new ArrayList<LazyBlueprint>(); 
        for (Object element : selection.toList()) {
            if (element instanceof LazyBlueprint) {
                blueprints.add((LazyBlueprint) element);
            }
        }
        return blueprints;
    }
    
    private List<LazyBlueprintGroup> getSelectedGroups(final IStructuredSelection selection) {
        final List<LazyBlueprintGroup> groups = new ArrayList<LazyBlueprintGroup>(); 
        Object[] selectionElements = selection.toArray();
        for (Object element : selectionElements) {
            if (element instanceof LazyBlueprintGroup) {
                groups.add((LazyBlueprintGroup) element);
            }
        }
        return groups;
    }

    @Override
    protected boolean updateSelection(final IStructuredSelection selection) {
        if (selection == null || selection.isEmpty()) {
            return false;
        }
        
        // For a single element, a busy blueprint disables the action, a group enables it only when
        // the group is empty, and any other element type reaches the final true.
        if (selection.size() == 1) {
        	if (selection.getFirstElement() instanceof LazyBlueprint) {
	        	LazyBlueprint blueprint = (LazyBlueprint) selection.getFirstElement();
	        	if (blueprint.getTransientContext().isBusy()) {
	        		return false;
	        	}
        	} else if (selection.getFirstElement() instanceof LazyBlueprintGroup) {
	        	LazyBlueprintGroup group = (LazyBlueprintGroup) selection.getFirstElement();
	        	if (group.hasBlueprints()) {
	        		return false;
	        	} else {
	        		return true;
	        	}
	        }
        }
        // For several elements, only groups are checked here; busy blueprints in a multi-selection
        // are caught later, in removeBlueprints.
        if (selection.size() > 1) {
        	for (Iterator<Object> it = selection.iterator(); it.hasNext();) {
        		Object element = it.next();
        		if (element instanceof LazyBlueprintGroup) {
        			LazyBlueprintGroup group = (LazyBlueprintGroup) element;
		        	if (group.hasBlueprints()) {
		        		return false;
		        	}
        		}
        	}
        }
	    return true;
    }
    
    /**
     * Does nothing if the control or its display is gone. A null selection clears the tree, and
     * masterDetails then restores the explorer section's last non-empty selection and clears the
     * My Profiles section's last non-empty selection.
     */
    protected void setNewSelection(final ISelection selection) {
		Control control = getControl();
		if (control == null) {
			return;
		}
		Display display = control.getDisplay();
		if (display == null || display.isDisposed()) {
			return;
		}
		
		display.asyncExec(new Runnable() {
			public void run() {
				if (selection == null) {
					viewer.setSelection(null);
					masterDetails.setSelectionToExplorerSectionLastNonEmptySelection();
					masterDetails.clearMyProfilesSectionLastNonEmptySelection();
				} else {
					viewer.setSelection(selection);
				}
			}
		});
	}
	
   
}
