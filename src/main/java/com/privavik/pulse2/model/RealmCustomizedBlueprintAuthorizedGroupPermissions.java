package com.privavik.pulse2.model;

/**
 * Permissions a group holds on a customized blueprint shared with it, granted either to every member or to the group administrators only.
 */
public enum RealmCustomizedBlueprintAuthorizedGroupPermissions {
	EVERYONE_OWNER, EVERYONE_EDIT, EVERYONE_RESHARE, GROUPADMIN_OWNER, GROUPADMIN_EDIT, GROUPADMIN_RESHARE
}
