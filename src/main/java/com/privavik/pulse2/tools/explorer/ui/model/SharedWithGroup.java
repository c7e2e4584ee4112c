/*
 * Pairs a group id and name with the blueprint permissions granted to that group. The set starts
 * empty and grows through addPermission, and getPermissions hands back that same live set, so
 * changes made through it show up here.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;

import java.util.HashSet;
import java.util.Set;

/**
 * Groups permissions that are set to a specific group
 */
public class SharedWithGroup {

    private int groupId;
    private String name;
    /**
     * A HashSet, so a permission equal to one already held is dropped on add, and iteration order
     * is unspecified.
     */
    private Set<RealmCustomizedBlueprintAuthorizedGroupPermissions> permissions;

    public SharedWithGroup(int groupId, String name) {
        super();
        this.groupId = groupId;
        this.name = name;
        this.permissions = new HashSet<RealmCustomizedBlueprintAuthorizedGroupPermissions>();
    }

    public void addPermission(
            RealmCustomizedBlueprintAuthorizedGroupPermissions permission) {
        this.permissions.add(permission);
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public Set<RealmCustomizedBlueprintAuthorizedGroupPermissions> getPermissions() {
        return permissions;
    }

}
