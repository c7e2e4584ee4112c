package com.privavik.pulse2.model;

/**
 * Type of a navigation folder; it decides which details page the explorer shows for the folder.
 */
public enum NavigationFolderType {
	ACCOUNT, BROWSER, CATALOG, CUSTOM, GROUPS, MYPROFILES, NOTIFICATIONS, SHAREDWITHYOU
}
