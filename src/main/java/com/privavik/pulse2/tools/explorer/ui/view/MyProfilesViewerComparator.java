/*
 * Orders the profiles tree: the loading placeholder comes first, then blueprint groups, then all
 * other elements, with blueprints sorted by branding title ignoring case.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class MyProfilesViewerComparator extends ViewerComparator {
    @Override
    public int category(Object element) {
        // Matches the placeholder by identity with this string literal.
        if (element == "Loading...") {
            return 0;
        }
        if (element instanceof LazyBlueprintGroup) {
            return 1;
        }
        return 5;
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        // Two blueprints are ordered by title alone; any other pair uses the default order, by
        // category and then by label.
        if (e1 instanceof LazyBlueprint && e2 instanceof LazyBlueprint) {
            LazyBlueprint lb1 = (LazyBlueprint) e1;
            LazyBlueprint lb2 = (LazyBlueprint) e2;
            return lb1.getBranding().getTitle()
                    .compareToIgnoreCase(lb2.getBranding().getTitle());
        }
        return super.compare(viewer, e1, e2);
    }
}
