/*
 * Lets installable units dropped on a LazyBlueprint of the current realm be added through an
 * AddInstallableUnitsToLazyBlueprintAction. One action instance lasts as long as the adapter and
 * is set up again on each drop with the target, the transfer's owning update site and the dropped
 * data. The action then runs later on the display thread.
 */
package com.privavik.pulse2.tools.explorer.ui.dnd;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;
import com.privavik.pulse2.tools.explorer.ui.actions.AddInstallableUnitsToLazyBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.model.InstallableUnitTransfer;

import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class InstallableUnitDropAdapter extends ViewerDropAdapter implements TransferDropTargetListener {

	/**
	 * Shared across drops; each performDrop overwrites its parent profile, owning update site and
	 * selection before running it.
	 */
	protected AddInstallableUnitsToLazyBlueprintAction action;
	
    public InstallableUnitDropAdapter(TreeViewer viewer) {
        super(viewer);
        this.action = new AddInstallableUnitsToLazyBlueprintAction();
    }

    @Override
    public boolean performDrop(Object data) {
        this.action.setParentProfile((LazyBlueprint) getCurrentTarget());
        // The owning update site is read from the transfer singleton, not from the dropped data.
        this.action.setOwningUpdateSite(((InstallableUnitTransfer)getTransfer()).getOwningUpdateSite());
        this.action.selectionChanged(new StructuredSelection(data));
        // asyncExec only queues the run, so performDrop returns true before the units are added
        // and cannot pass on how the action turns out.
        getViewer().getControl().getDisplay().asyncExec(new Runnable(){
            public void run() {
            	action.run();
            }    	
        });
        return true;
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        if (getCurrentLocation() != LOCATION_ON || target == null)
            return false;
        if (!(target instanceof LazyBlueprint) ) {
            return false;
        }
        LazyBlueprint selectedBlueprint = (LazyBlueprint) target;
        // A blueprint whose realm ID differs from the model's current realm ID is refused.
        if( selectedBlueprint.getRealmID() != ModelServices.getInstance().getRealm().getId())
            return false;
        return true;
    }

    public Transfer getTransfer() {
        return InstallableUnitTransfer.getInstance();
    }

    public boolean isEnabled(DropTargetEvent event) {
        return getTransfer().isSupportedType(event.currentDataType);
    }

    @Override
    public void dragEnter(DropTargetEvent event) {
        super.dragEnter(event);

        event.detail = DND.DROP_COPY;
    }

}
