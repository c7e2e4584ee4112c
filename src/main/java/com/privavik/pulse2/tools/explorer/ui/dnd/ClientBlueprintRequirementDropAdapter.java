/*
 * Accepts requirements dropped onto a LazyBlueprint in a tree viewer and adds a clone of each one
 * to that blueprint's PERSONAL scope. validateDrop accepts only drops made directly on a
 * LazyBlueprint node. dragEnter makes the operation a copy. performDrop turns transferred data
 * into a requirement and shows any rejection from the blueprint in a warning dialog.
 */
package com.privavik.pulse2.tools.explorer.ui.dnd;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.tools.explorer.ui.model.RealmBlueprintRequiredCapabilityTransfer;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class ClientBlueprintRequirementDropAdapter extends ViewerDropAdapter implements TransferDropTargetListener {

    public ClientBlueprintRequirementDropAdapter(TreeViewer viewer) {
        super(viewer);
    }

    @Override
    public boolean performDrop(Object data) {
        // The target cast relies on validateDrop accepting only LazyBlueprint targets. This
        // adapter's transfer carries the server's capability, which becomes the requirement it
        // stands for.
        ClientBlueprintRequirement requirement = data instanceof RealmBlueprintRequiredCapability
                ? ClientBlueprintServices.toRequirement((RealmBlueprintRequiredCapability) data)
                : (ClientBlueprintRequirement) data;
        LazyBlueprint target = (LazyBlueprint) getCurrentTarget();

        // The blueprint receives a clone rather than the instance carried by the transfer.
        ClientBlueprintRequirement clone = requirement.clone();
        try {
            // PERSONAL is always the destination scope, whatever scope the dragged requirement
            // came from.
            target.addRequirement(ClientBlueprintRequirementScope.PERSONAL, clone);
        } catch (ConflictingRequirementsException | InvalidRequirementException | UnmodifiableScopeException e) {
            // A conflicting, invalid or unmodifiable-scope requirement shows the exception's
            // message, and returning false reports the drop as failed.
            MessageDialog.openWarning(getViewer().getControl().getShell(), "Unable to Add Requirement", e.getMessage());
            return false;
        }
        return true;
    }

    @Override
    public boolean validateDrop(Object target, int operation, TransferData transferType) {
        // Drops before, after or beside an item are refused; only LOCATION_ON over a non-null
        // element gets past this check.
        if (getCurrentLocation() != LOCATION_ON || target == null)
            return false;
        if (!(target instanceof LazyBlueprint) ) {
            return false;
        }

        return true;
    }

    public Transfer getTransfer() {
        return RealmBlueprintRequiredCapabilityTransfer.getInstance();
    }

    /**
     * The adapter takes part only when the event's current data type is one the capability
     * transfer supports.
     */
    public boolean isEnabled(DropTargetEvent event) {
        return getTransfer().isSupportedType(event.currentDataType);
    }

    @Override
    public void dragEnter(DropTargetEvent event) {
        super.dragEnter(event);

        // Set after super.dragEnter so that the operation offered to the user is copy, replacing
        // the value the superclass left.
        event.detail = DND.DROP_COPY;
    }

}
