package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;

import java.net.URI;

import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;

/**
 * Adds the user's own update sites to the update site cache and takes them out again.
 */
public class UpdateSiteCacheServices {

	private UpdateSiteCacheServices() {
	}

	/**
	 * Reads the named site into the cache. Throws a ProvisionException when it cannot be read.
	 */
	public static void addUpdateSiteToCache(String name, URI site) throws ProvisionException {
		UpdateSitesCacheService.getInstance().add(name, site);
	}

	/**
	 * Drops the named site from the cache.
	 */
	public static void removeUpdateSiteFromCache(String name, URI site) {
		UpdateSitesCacheService.getInstance().remove(site);
	}
}
