/*
 * Specializes the move action for a blueprint details menu by fixing the move direction at
 * construction. The label, tooltip and both icons are derived from that direction: SHARED presents
 * the action as sharing software and YOUR as stopping sharing. Enablement is that of the parent
 * class.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse.client.common.collab.ui.IBlueprintModelProvider;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TreeViewer;

public class MoveRequiredCapabilityFromBlueprintDetailsMenuAction extends
        MoveRequiredCapabilityOnRealmMemberBlueprintAction {

    /**
     * setDestination has to run before the label and icon helpers, since each of them switches on
     * destination; a switch on a null enum value throws NullPointerException.
     */
    public MoveRequiredCapabilityFromBlueprintDetailsMenuAction(
            TreeViewer viewer, IBlueprintModelProvider blueProvider,
            MoveDestination destination) {
        super(viewer, blueProvider);
        setDestination(destination);

        setText(getMoveText());
        setToolTipText(getMoveToolTipText());
        setImageDescriptor(getMoveImageDescriptor());
        setDisabledImageDescriptor(getMoveDisabledImageDescriptor());
    }

    /**
     * Adds no check of its own, so the result always equals the parent's canPerformAction.
     */
    @Override
    protected boolean canPerformAction(RealmBlueprintRequiredCapability item) {
        if ( !super.canPerformAction(item) )
            return false;
        return true;
    }

    /**
     * Each helper maps the two enum constants to their own text or key; the default branch gives
     * placeholder text here and null for the icons.
     */
    private String getMoveText() {
        switch (destination) {
        case SHARED:
            return "Share Software"; //$NON-NLS-1$
        case YOUR:
            return "Stop Sharing Software"; //$NON-NLS-1$
        default:
            return "Unknown destination"; //$NON-NLS-1$
        }
    }

    private String getMoveToolTipText() {
        switch (destination) {
        case SHARED:
            return "Allow others that share this profile to use the software"; //$NON-NLS-1$
        case YOUR:
            return "No longer allow others that share this profile to use the software"; //$NON-NLS-1$
        default:
            return "Unknown destination"; //$NON-NLS-1$
        }
    }

    /**
     * Icons are looked up by key in the system override scope; a null result leaves the action
     * without an image.
     */
    private ImageDescriptor getMoveImageDescriptor() {
        switch (destination) {
        case SHARED:
            return PulseExplorerActivator
                    .getImageDescriptor(
                            new SystemOverrideScope(),
                            "com.privavik.pulse.explorer.image.promote.action"); //$NON-NLS-1$
        case YOUR:
            return PulseExplorerActivator
                    .getImageDescriptor(
                            new SystemOverrideScope(),
                            "com.privavik.pulse.explorer.image.demote.action"); //$NON-NLS-1$
        default:
            return null;
        }
    }

    /**
     * Same mapping as getMoveImageDescriptor, using the disabled-state keys.
     */
    private ImageDescriptor getMoveDisabledImageDescriptor() {
        switch (destination) {
        case SHARED:
            return PulseExplorerActivator
                    .getImageDescriptor(
                            new SystemOverrideScope(),
                            "com.privavik.pulse.explorer.image.promote.action.disabled"); //$NON-NLS-1$
        case YOUR:
            return PulseExplorerActivator
                    .getImageDescriptor(
                            new SystemOverrideScope(),
                            "com.privavik.pulse.explorer.image.demote.action.disabled"); //$NON-NLS-1$
        default:
            return null;
        }
    }
}
