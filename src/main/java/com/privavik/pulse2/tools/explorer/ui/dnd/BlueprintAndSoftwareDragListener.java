/*
 * Decides when a drag starts whether the provider's selected item may be dragged, and keeps that
 * item so the same object can be passed to every global drag listener when the drag ends. The kept
 * item is unwrapped from its tree wrapper. The data handed over in dragSetData is whatever the
 * provider returns at that moment, unchanged.
 */
package com.privavik.pulse2.tools.explorer.ui.dnd;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.tools.explorer.ui.GlobalDragService;
import com.privavik.pulse2.tools.explorer.ui.IGlobalDragListener;
import com.privavik.pulse2.tools.explorer.ui.providers.IPulseDragSelectionProvider;

import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Starts drags of blueprints, software, installable units and non-base blueprint requirements, and
 * tells every global drag listener when a drag starts and stops.
 */
public class BlueprintAndSoftwareDragListener implements DragSourceListener {

    private IPulseDragSelectionProvider selectionProvider;
    /**
     * Item captured in dragStart after unwrapping; dragFinished reports this stored value rather
     * than reading the selection again.
     */
    private Object draggingItem;

    public BlueprintAndSoftwareDragListener(IPulseDragSelectionProvider selectionProvider) {
        this.selectionProvider = selectionProvider;
    }

    public void dragFinished(DragSourceEvent event) {
        for ( IGlobalDragListener dragListener : GlobalDragService.getListeners() )
            dragListener.dragStopped(draggingItem);
    }

    public void dragSetData(DragSourceEvent event) {
        event.data = selectionProvider.getSelectedItem();
    }

    public void dragStart(DragSourceEvent event) {
        // A LightweightTreeWrapper is replaced by its model, so the type checks below and the
        // listeners see the model object rather than the tree node.
        draggingItem = selectionProvider.getSelectedItem();
        if (draggingItem instanceof LightweightTreeWrapper)
            draggingItem = ((LightweightTreeWrapper) draggingItem).getModel();

        // A requirement may be dragged unless its scope is BASE; a null scope still allows the
        // drag because BASE.equals(null) is false. Any other item must be a blueprint, software or
        // installable unit.
        if ( draggingItem instanceof ClientBlueprintRequirement) {
            ClientBlueprintRequirementScope scope = ((ClientBlueprintRequirement) draggingItem).getScopeIfKnown();
            if ( ClientBlueprintRequirementScope.BASE.equals(scope) )
                event.doit = false;
            else event.doit = true;
        } else
            event.doit = draggingItem != null
                    && (draggingItem instanceof IRealmBlueprint || draggingItem instanceof RealmSoftware
                            || draggingItem instanceof IInstallableUnit);

        // Listeners hear dragStarting only when the drag is allowed, so a refused drag sends them
        // no start notice.
        if ( event.doit ) {
            for ( IGlobalDragListener dragListener : GlobalDragService.getListeners() )
                dragListener.dragStarting(draggingItem);
        }
    }

}
