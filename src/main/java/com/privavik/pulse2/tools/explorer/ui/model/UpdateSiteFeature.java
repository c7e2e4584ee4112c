/*
 * Holds a feature name and a version range string as given; only the constructor sets them.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

public class UpdateSiteFeature {

    private String name;
    private String versionRange;

    public UpdateSiteFeature(String name, String versionRange) {
        super();
        this.name = name;
        this.versionRange = versionRange;
    }

    public String getName() {
        return name;
    }

    public String getVersionRange() {
        return versionRange;
    }

}
