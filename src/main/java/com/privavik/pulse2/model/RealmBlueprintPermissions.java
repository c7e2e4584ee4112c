package com.privavik.pulse2.model;

/**
 * Permissions the current member holds on a blueprint, as worked out by the PermissionsService.
 */
public enum RealmBlueprintPermissions {
	OWNER, EDIT
}
