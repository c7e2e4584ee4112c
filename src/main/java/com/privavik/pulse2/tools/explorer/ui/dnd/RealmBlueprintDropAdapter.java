/*
 * Accepts realm blueprints dragged onto the tree and hands them to a UseRealmBlueprintAction,
 * together with the blueprint group, if any, that the result belongs in. The action gets the
 * dropped data as its selection and the resolved group, then runs later on the display thread. Any
 * target is accepted and the drag is shown as a copy.
 */
package com.privavik.pulse2.tools.explorer.ui.dnd;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;
import com.privavik.pulse2.tools.explorer.ui.actions.UseRealmBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.model.RealmBlueprintTransfer;

import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class RealmBlueprintDropAdapter extends ViewerDropAdapter implements TransferDropTargetListener {

	protected UseRealmBlueprintAction action;
	
	public RealmBlueprintDropAdapter(TreeViewer viewer) {
		super(viewer);
		action = new UseRealmBlueprintAction(viewer);
	}
	
	public boolean performDrop(Object data) {
		action.selectionChanged(new StructuredSelection(data));
		
		Object target = getCurrentTarget();
		int location = getCurrentLocation();
		
		// Dropping onto a group selects that group, but dropping before or after it selects none;
		// any other target contributes its tree parent when that parent is a group, e.g. dropping
		// on a blueprint listed under group G selects G.
		LazyBlueprintGroup parentGroup = null;
		if(target instanceof LazyBlueprintGroup) {
			if(location==ViewerDropAdapter.LOCATION_ON) {
				parentGroup = (LazyBlueprintGroup) target;
			}
		} else {
			ITreeContentProvider provider = (ITreeContentProvider) ((TreeViewer) getViewer()).getContentProvider();
			Object parent = provider.getParent(target);
			if(parent instanceof LazyBlueprintGroup) {
				parentGroup = (LazyBlueprintGroup) parent;
			}
		}
		action.setGroup(parentGroup);

		// The action runs after performDrop has returned, so the true result means only that the
		// drop was taken, not that the action succeeded.
		getViewer().getControl().getDisplay().asyncExec(new Runnable() {
			public void run() {
				action.run();
			}
		});
		return true;
	}

	public boolean validateDrop(Object target, int operation, TransferData transferType) {
		return true;
	}

	public Transfer getTransfer() {
		return  RealmBlueprintTransfer.getInstance();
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
