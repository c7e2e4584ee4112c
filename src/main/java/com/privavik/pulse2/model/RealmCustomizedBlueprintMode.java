package com.privavik.pulse2.model;

/**
 * Sharing mode of a customized blueprint: private to its owner, shared with chosen groups and members, or shared publicly.
 */
public enum RealmCustomizedBlueprintMode {
	PRIVATE, SHARED, SHARED_PUBLIC
}
