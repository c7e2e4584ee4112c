/*
 * Pairs a member id and display name with the blueprint permissions granted to that member. The
 * set starts empty and grows through addPermission, and getPermissions returns the live set
 * itself.
 */
package com.privavik.pulse2.tools.explorer.ui.model;

import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMemberPermissions;

import java.util.HashSet;
import java.util.Set;

public class SharedWithMember {

    private int memberId;
    private String displayName;
    /**
     * A HashSet, so adding a permission equal to one already present changes nothing, and
     * iteration order is unspecified.
     */
    private Set<RealmCustomizedBlueprintAuthorizedMemberPermissions> permissions;

    public SharedWithMember(int memberId, String displayName) {
        super();
        this.memberId = memberId;
        this.displayName = displayName;
        this.permissions = new HashSet<RealmCustomizedBlueprintAuthorizedMemberPermissions>();
    }

    public void addPermission(
            RealmCustomizedBlueprintAuthorizedMemberPermissions permission) {
        this.permissions.add(permission);
    }

    public int getMemberId() {
        return memberId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Set<RealmCustomizedBlueprintAuthorizedMemberPermissions> getPermissions() {
        return permissions;
    }

}
