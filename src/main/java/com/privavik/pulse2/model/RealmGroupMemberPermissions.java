package com.privavik.pulse2.model;

/**
 * Permissions of a member within a group; PENDING marks an invitation not yet accepted.
 */
public enum RealmGroupMemberPermissions {
	ADMIN, VIEWMEMBERS, ADDMEMBERS, DELETEMEMBERS, VIEWBLUEPRINTS, SHAREBLUEPRINTS, PENDING
}
