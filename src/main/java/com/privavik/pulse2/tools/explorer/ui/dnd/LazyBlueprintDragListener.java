/*
 * Drags LazyBlueprint selections through the shared LocalSelectionTransfer. dragStart stores the
 * selection and its time, dragSetData returns that stored selection, and dragFinished clears both.
 */
package com.privavik.pulse2.tools.explorer.ui.dnd;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import java.util.Iterator;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

public class LazyBlueprintDragListener implements DragSourceListener {

    private ISelectionProvider selectionProvider;

    public LazyBlueprintDragListener(ISelectionProvider selectionProvider) {
        this.selectionProvider = selectionProvider;
    }

    public void dragFinished(DragSourceEvent event) {
        // Clearing the selection and time after the drop keeps the finished selection from being
        // read by a later transfer.
        LocalSelectionTransfer.getTransfer().setSelection(null);
        LocalSelectionTransfer.getTransfer().setSelectionSetTime(0);
    }

    public void dragSetData(DragSourceEvent event) {
        event.data = LocalSelectionTransfer.getTransfer().getSelection();
    }

    public void dragStart(DragSourceEvent event) {
        IStructuredSelection selection = (IStructuredSelection) selectionProvider.getSelection();
        LocalSelectionTransfer.getTransfer().setSelection(selection);
        // Masking widens the signed int time to an unsigned long, so an event time of -1 is stored
        // as 4294967295.
        LocalSelectionTransfer.getTransfer().setSelectionSetTime(event.time & 0xFFFFFFFFL);
        event.doit = (selection != null);
        if ( event.doit ) {
            // The first element that is not a LazyBlueprint cancels the drag. An empty selection
            // skips the loop and leaves doit true.
            for ( Iterator i = selection.iterator(); i.hasNext(); ) {
                Object element = i.next();
                if ( element instanceof LazyBlueprint )
                    continue;

                event.doit = false;
                break;
            }
        }
    }

}
