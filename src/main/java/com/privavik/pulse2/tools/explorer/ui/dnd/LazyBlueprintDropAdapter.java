/*
 * Moves blueprints between groups by dragging the local selection onto the tree. performDrop works
 * out the group name of the drop target and writes it into a PERSONAL-scope branding requirement
 * on each dragged blueprint. getOrCreatePersonalBranding uses getBrandingIfExists to find that
 * branding and adds a new one when none exists. Any target is accepted and the drag is shown as a
 * move.
 */
package com.privavik.pulse2.tools.explorer.ui.dnd;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;

import java.util.Iterator;
import java.util.SortedSet;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class LazyBlueprintDropAdapter extends ViewerDropAdapter implements
		TransferDropTargetListener {
	/**
	 * Set by dropAccept from the local selection transfer, then replaced by performDrop with the
	 * dropped data.
	 */
	private IStructuredSelection selection;

	public LazyBlueprintDropAdapter(TreeViewer viewer) {
		super(viewer);
	}

	public void dropAccept(DropTargetEvent event) {
		selection = (IStructuredSelection) LocalSelectionTransfer
				.getTransfer().getSelection();
	}

	public boolean performDrop(Object data) {
		selection = (IStructuredSelection)data;
		String targetGroup = null;
		Object target = getCurrentTarget();
		// Dropping on a blueprint joins that blueprint's group, and dropping on a group joins it
		// by name; any other target, including empty space, leaves targetGroup null, and null is
		// then written to each branding.
		if (target instanceof LazyBlueprint)
			targetGroup = ((LazyBlueprint) target).getBranding().getGroupName();
		else if (target instanceof LazyBlueprintGroup)
			targetGroup = ((LazyBlueprintGroup) target).getName();
		for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
			// Every selected element is cast to LazyBlueprint, so the selection must hold only
			// blueprints.
			LazyBlueprint profile = (LazyBlueprint) iterator.next();
			getOrCreatePersonalBranding(profile).setGroupName(targetGroup);
		}
		return true;
	}

	protected ClientBlueprintBranding getOrCreatePersonalBranding(LazyBlueprint blueprint) {
		SortedSet<ClientBlueprintRequirement> personalReqs = blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL);
		// Only a branding already in the PERSONAL scope is reused; requirements in other scopes
		// are not searched.
		ClientBlueprintBranding branding = getBrandingIfExists(personalReqs);
		if(branding == null) {
			branding = new ClientBlueprintBranding();
			// Failures of addRequirement are rethrown unchecked and escape performDrop, so
			// blueprints handled earlier in the loop keep their new group while later ones are not
			// reached.
			try {
				blueprint.addRequirement(ClientBlueprintRequirementScope.PERSONAL, branding);
			} catch (ConflictingRequirementsException e) {
				throw new IllegalStateException(e);
			} catch (InvalidRequirementException e) {
				throw new IllegalStateException(e);
			} catch (UnmodifiableScopeException e) {
				throw new IllegalStateException(e);
			}
		}
		return branding;
	}

	protected ClientBlueprintBranding getBrandingIfExists(SortedSet<ClientBlueprintRequirement> requirements) {
		Iterator<ClientBlueprintRequirement> i = requirements.iterator();
		// Returns the first branding in the set's sorted order, or null for an empty set or one
		// without a branding.
		while(i.hasNext()) {
			ClientBlueprintRequirement req = i.next();
			if(req instanceof ClientBlueprintBranding) {
				return (ClientBlueprintBranding) req;
			}
		}
		return null;
	}

	public boolean validateDrop(Object target, int operation,
			TransferData transferType) {
		return true;
	}

	public Transfer getTransfer() {
		return LocalSelectionTransfer.getTransfer();
	}

	public boolean isEnabled(DropTargetEvent event) {
		return getTransfer().isSupportedType(event.currentDataType);
	}
	
	@Override
	public void dragEnter(DropTargetEvent event) {
		super.dragEnter(event);
		event.detail = DND.DROP_MOVE;
	}

}
