/*
 * Orders the blueprint software tree. Logical categories sort by index. Add-additional items sort
 * last of all, with explain-drag items just before them, and each of these two kinds sorts among
 * itself by description. Every other pair of items uses the viewer's default ordering.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class BlueprintSoftwareComparator extends ViewerComparator {

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        // Two categories compare by index alone: with indexes 2 and 5 the result is -3, so the
        // first sorts earlier.
        if (e1 instanceof LogicalSoftwareCategory
                && e2 instanceof LogicalSoftwareCategory) {
            LogicalSoftwareCategory c1Model = (LogicalSoftwareCategory) e1;
            LogicalSoftwareCategory c2Model = (LogicalSoftwareCategory) e2;
            return c1Model.getIndex() - c2Model.getIndex();
        }
        if (e1 instanceof AddAdditionalSoftwareItem) {
            if (e2 instanceof AddAdditionalSoftwareItem) {
                AddAdditionalSoftwareItem c1Model = (AddAdditionalSoftwareItem) e1;
                AddAdditionalSoftwareItem c2Model = (AddAdditionalSoftwareItem) e2;
                return c1Model.getDescription().compareTo(c2Model.getDescription());
            } else {
                // e1 is larger than other items
                return 1;
            }
        }

        // Reached only when e1 is not an add item, so an add-item e2 sorts after it.
        if (e2 instanceof AddAdditionalSoftwareItem) {
            // e2 is larger than other items
            return -1;
        }
        
        if (e1 instanceof ExplainDragSoftwareItem) {
            if (e2 instanceof ExplainDragSoftwareItem) {
                ExplainDragSoftwareItem c1Model = (ExplainDragSoftwareItem) e1;
                ExplainDragSoftwareItem c2Model = (ExplainDragSoftwareItem) e2;
                return c1Model.getDescription().compareTo(c2Model.getDescription());
            } else {
                // e1 is larger than other items
                return 1;
            }
        }
        
        // By now neither side is an add item, so an explain-drag e2 sorts after any other e1.
        if(e2 instanceof ExplainDragSoftwareItem) {
            return -1;
        }

        // Mixed pairs such as a category against a plain item also land here.
        return super.compare(viewer, e1, e2);
    }

}
