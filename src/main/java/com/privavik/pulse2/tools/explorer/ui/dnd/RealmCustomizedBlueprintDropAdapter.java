/*
 * Accepts realm customized blueprints dropped anywhere on the tree and passes them to a
 * UseRealmCustomizedBlueprintAction as its selection. The action then runs on the display thread
 * after the drop returns, and the drag is shown as a copy.
 */
package com.privavik.pulse2.tools.explorer.ui.dnd;

import com.privavik.pulse2.tools.explorer.ui.actions.UseRealmCustomizedBlueprintAction;
import com.privavik.pulse2.tools.explorer.ui.model.RealmCustomizedBlueprintTransfer;

import org.eclipse.jface.util.TransferDropTargetListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;

public class RealmCustomizedBlueprintDropAdapter extends ViewerDropAdapter implements TransferDropTargetListener {

	protected UseRealmCustomizedBlueprintAction action;
	
	public RealmCustomizedBlueprintDropAdapter(TreeViewer viewer) {
		super(viewer);
		action = new UseRealmCustomizedBlueprintAction(viewer);
	}
	
	/**
	 * The drop target is never read; only the dropped data reaches the action, and asyncExec lets
	 * the drop event complete before the action runs.
	 */
	public boolean performDrop(final Object data) {
		action.selectionChanged(new StructuredSelection(data));
		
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
		return RealmCustomizedBlueprintTransfer.getInstance();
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
