package com.privavik.pulse2.common.ui.providers;

/**
 * Told when the units of an update site shown in a tree have been read.
 */
public interface IUpdateSiteLoadListener {

	/**
	 * The units of the update site (a RealmUpdateSite) have been read, or reading failed.
	 */
	void updateSiteLoaded(Object updateSite);
}
