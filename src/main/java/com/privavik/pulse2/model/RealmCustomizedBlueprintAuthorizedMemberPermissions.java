package com.privavik.pulse2.model;

/**
 * Permissions a single member holds on a customized blueprint shared with him.
 */
public enum RealmCustomizedBlueprintAuthorizedMemberPermissions {
	OWNER, EDIT, RESHARE
}
