package com.privavik.pulse.client.common.collab.ui;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lets the update sites of a profile be reached directly: their hosts are added to the hosts the
 * JVM connects to without a proxy (the http.nonProxyHosts system property).
 */
public class LazyBlueprintDirectHostsService {

	private static final String NON_PROXY_HOSTS = "http.nonProxyHosts"; //$NON-NLS-1$

	private LazyBlueprintDirectHostsService() {
	}

	/**
	 * Adds the hosts of the profile's update sites (those with a host) to the direct hosts.
	 */
	public static synchronized void enableFor(LazyBlueprint blueprint) {
		URI[] sites = blueprint.getUpdateSiteURIs();
		if (sites == null) {
			return;
		}
		Set<String> hosts = new LinkedHashSet<String>();
		String current = System.getProperty(NON_PROXY_HOSTS);
		if (current != null && current.trim().length() > 0) {
			for (String host : current.split("\\|")) { //$NON-NLS-1$
				hosts.add(host.trim());
			}
		}
		boolean added = false;
		for (URI site : sites) {
			if (site != null && site.getHost() != null && hosts.add(site.getHost())) {
				added = true;
			}
		}
		if (added) {
			StringBuilder value = new StringBuilder();
			for (String host : hosts) {
				if (value.length() > 0) {
					value.append('|');
				}
				value.append(host);
			}
			System.setProperty(NON_PROXY_HOSTS, value.toString());
		}
	}
}
