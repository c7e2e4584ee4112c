/*
 * Immutable heading node for the software tree, pairing a title with its blueprint. The comparator
 * orders categories by index alone, so equal indexes compare as equal there.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

import com.privavik.pulse2.model.RealmMemberBlueprint;

public class LogicalSoftwareCategory {

    private final String title;
    private final RealmMemberBlueprint blueprint;
    private final int index;

    public LogicalSoftwareCategory(String title, RealmMemberBlueprint blueprint,
            int index) {
        super();
        this.title = title;
        this.blueprint = blueprint;
        this.index = index;
    }

    public String getTitle() {
        return title;
    }

    public RealmMemberBlueprint getBlueprint() {
        return blueprint;
    }

    public int getIndex() {
        return index;
    }

}
