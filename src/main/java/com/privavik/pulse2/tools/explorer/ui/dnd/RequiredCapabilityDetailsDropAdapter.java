/*
 * Moves a required software capability to the SHARED or YOUR destination of a realm member
 * blueprint when it is dropped on the details tree. validateDrop limits drops to lying directly on
 * a category, on a capability inside one, or on the two placeholder items, and getDestination maps
 * those same targets to a destination. performDrop hands the destination and the dropped
 * capability to a MoveRequiredCapabilityOnRealmMemberBlueprintAction, which runs later on the
 * display thread.
 */
package com.privavik.pulse2.tools.explorer.ui.dnd;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse.client.common.ui.PrettyTreeViewer;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.tools.explorer.ui.actions.MoveRequiredCapabilityOnRealmMemberBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.actions.MoveRequiredCapabilityOnRealmMemberBlueprintAction.MoveDestination;
import com.privavik.pulse2.tools.explorer.ui.model.AddAdditionalSoftwareItem;
import com.privavik.pulse2.tools.explorer.ui.model.ExplainDragSoftwareItem;
import com.privavik.pulse2.tools.explorer.ui.model.LogicalSoftwareCategory;
import com.privavik.pulse2.tools.explorer.ui.model.RealmBlueprintRequiredCapabilityTransfer;

import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class RequiredCapabilityDetailsDropAdapter extends ViewerDropAdapter implements TransferDropTargetListener {

	protected MoveRequiredCapabilityOnRealmMemberBlueprintAction action;
	/**
	 * Read from the viewer once in the constructor, so the viewer's content provider must already
	 * be set when the adapter is created; it is used to find a capability's parent category.
	 */
	private ITreeContentProvider provider;
	public RequiredCapabilityDetailsDropAdapter(TreeViewer viewer, IBlueprintModelProvider blueprintModelProvider) {
		super(viewer);
		action = new MoveRequiredCapabilityOnRealmMemberBlueprintAction(viewer, blueprintModelProvider);
		provider = (ITreeContentProvider) getTreeViewer().getContentProvider();
	
	}
	
	public boolean performDrop(final Object data) {
		// The destination is null when the target maps to neither choice, and it is passed to the
		// action as it is.
		MoveDestination destination = getDestination(getCurrentTarget());
		action.setDestination(destination);
		RealmBlueprintRequiredCapability capability = (RealmBlueprintRequiredCapability) data;
		action.selectionChanged(new StructuredSelection(capability));
		getViewer().getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				action.run();
			}
		});
		return true;
	}

	/**
	 * Category index 1 means SHARED and 2 means YOUR, and a capability takes its parent category's
	 * destination, e.g. a capability under category 2 yields YOUR. Any other index, a capability
	 * without a category parent, or any other kind of target yields null.
	 */
	private MoveDestination getDestination(Object target) {
		if(target instanceof ExplainDragSoftwareItem){
			return MoveDestination.SHARED;
		}else if(target instanceof AddAdditionalSoftwareItem){
			return MoveDestination.YOUR;
		} else if(target instanceof LogicalSoftwareCategory){
			LogicalSoftwareCategory cat = (LogicalSoftwareCategory) target;
			if(cat.getIndex() ==1){
				return MoveDestination.SHARED;
			}else if (cat.getIndex() ==2){
				return MoveDestination.YOUR;
			}
		} else{
			if(target instanceof RealmBlueprintRequiredCapability){
				RealmBlueprintRequiredCapability capability = (RealmBlueprintRequiredCapability) target;
				Object parent = provider.getParent(capability);
				if(!(parent instanceof LogicalSoftwareCategory))
					return null;
				LogicalSoftwareCategory cat = (LogicalSoftwareCategory) parent;
				if(cat.getIndex() ==1){
					return MoveDestination.SHARED;
				}else if (cat.getIndex() ==2){
					return MoveDestination.YOUR;
				}
				
			}
		}
			return null;
		
	}

	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		// Only drops that land directly on an item count; dropping between items or on empty space
		// is refused.
		if(getCurrentLocation() != ViewerDropAdapter.LOCATION_ON || target == null) {
			return false;
		}
		if(target instanceof LogicalSoftwareCategory){
			LogicalSoftwareCategory cat = (LogicalSoftwareCategory) target;
			// Categories with index 0 or below refuse drops, and the same test is applied to a
			// capability's parent category below.
			if(cat.getIndex() >0){
				return true;
			}else{
				return false;
			}
		}else
		if(target instanceof RealmBlueprintRequiredCapability){
			RealmBlueprintRequiredCapability capability = (RealmBlueprintRequiredCapability) target;
			Object parent = provider.getParent(capability);
			// A capability that has no category as its tree parent refuses the drop.
			if(!(parent instanceof LogicalSoftwareCategory))
				return false;
			LogicalSoftwareCategory cat = (LogicalSoftwareCategory) parent;
			if(cat.getIndex() >0){
				return true;
			}else{
				return false;
			}
			
		} else 
		if(target instanceof AddAdditionalSoftwareItem || target instanceof ExplainDragSoftwareItem){
			return true;
		}
		return false;
	}
	
	private PrettyTreeViewer getTreeViewer() {
		return (PrettyTreeViewer) getViewer();
	}

	public Transfer getTransfer() {
		return RealmBlueprintRequiredCapabilityTransfer.getInstance();
	}

	public boolean isEnabled(DropTargetEvent event) {
		return getTransfer().isSupportedType(event.currentDataType);
	}
	
    @Override
    public void dragEnter(DropTargetEvent event) {
        super.dragEnter(event);
        event.detail= DND.DROP_COPY;
    }
}
