/*
 * Adds software dropped from the realm software transfer to a blueprint in the tree, and limits
 * drops to blueprints of the realm that the software came from. The adapter registers itself with
 * GlobalDragService when it is built. dragStarting then records the dragged item's realm in
 * filteredRealm, and dragStopped clears it. validateDrop reads that field during the drag, and
 * performDrop passes the target blueprint and the dropped data to an
 * AddSoftwareToLazyBlueprintAction that runs later on the display thread.
 */
package com.privavik.pulse2.tools.explorer.ui.dnd;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.tools.explorer.ui.GlobalDragService;
import com.privavik.pulse2.tools.explorer.ui.IGlobalDragListener;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.actions.AddSoftwareToLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.model.RealmSoftwareTransfer;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class SoftwareDropAdapter 
	extends ViewerDropAdapter
	implements TransferDropTargetListener, IGlobalDragListener {

	protected AddSoftwareToLazyBlueprintAction action;
	/**
	 * -1 means no realm filter; any other value is the realm id that a target blueprint must
	 * match.
	 */
	private int filteredRealm = -1;

	public SoftwareDropAdapter(TreeViewer viewer) {
		super(viewer);
		action = new AddSoftwareToLazyBlueprintAction(viewer);
		GlobalDragService.addListener(this);
	}

	public boolean performDrop(Object data) {
		// The cast relies on validateDrop having accepted only LazyBlueprint targets.
		action.setParentProfile((LazyBlueprint) getCurrentTarget());
		action.selectionChanged(new StructuredSelection(data));
		getViewer().getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				action.run();
			}
		});
		return true;
	}

	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		if (target == null)
			return false;
		if (target instanceof LazyBlueprint) {
			LazyBlueprint profile = (LazyBlueprint) target;
			// For example, after an item from realm 5 starts dragging, a blueprint in realm 7 is
			// refused and one in realm 5 is accepted.
			if (filteredRealm != -1 && filteredRealm != profile.getRealmID())
				return false;
			return true;
		}
		return false;
	}

	public Transfer getTransfer() {
		return  RealmSoftwareTransfer.getInstance();
	}

	public boolean isEnabled(DropTargetEvent event) {
		return getTransfer().isSupportedType(event.currentDataType);
	}
	
    @Override
    public void dragEnter(DropTargetEvent event) {
        super.dragEnter(event);
        event.detail= DND.DROP_COPY;
    }

	public void dragStarting(Object selection) {
		if (selection instanceof IRealmBlueprint) // blueprints can be from any realm
			return;
		int realmId = ModelServices.getInstance().getRealmForItem(selection);
		// An installable unit with no known realm falls back to the current model realm; any other
		// item with no realm leaves filteredRealm unchanged.
		if (realmId == -1 && selection instanceof IInstallableUnit)
			realmId = ModelServices.getInstance().getRealm().getId();
		if (realmId != -1)
			filteredRealm = realmId;
	}
	
	public void dragStopped(Object selection) {
		filteredRealm = -1;
	}}
