package com.privavik.pulse2.client.updatesite.injector;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.repository.MetadataRepositoryReader;

/**
 * Keeps the installable units of the update sites read in this session, so that the explorer and
 * the installs do not read a site's metadata again.
 */
public class UpdateSitesCacheService {

	private static final UpdateSitesCacheService instance = new UpdateSitesCacheService();

	private final Map<URI, List<IInstallableUnit>> units = new HashMap<URI, List<IInstallableUnit>>();

	private final Map<URI, String> names = new HashMap<URI, String>();

	private UpdateSitesCacheService() {
	}

	/**
	 * Returns the one cache of this JVM.
	 */
	public static UpdateSitesCacheService getInstance() {
		return instance;
	}

	/**
	 * Reads the sites that are not cached yet, or all of them when refresh is true. A site that
	 * cannot be read is logged and left out; getUnits reports it again.
	 */
	public void refreshIfNeeded(URI[] updateSites, boolean refresh, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, "Reading update sites...", updateSites.length);
		try {
			for (URI site : updateSites) {
				if (refresh || !isCached(site)) {
					try {
						load(site);
					} catch (ProvisionException e) {
						Logger.getLogger(UpdateSitesCacheService.class.getName()).log(Level.WARNING,
								"Cannot read the update site " + getLabel(site), e);
					}
				}
				progress.worked(1);
			}
		} finally {
			progress.done();
		}
	}

	/**
	 * Returns the units of the site (unmodifiable), reading it first when it is not cached. Throws a
	 * ProvisionException when the site cannot be read.
	 */
	public List<IInstallableUnit> getUnits(URI site) throws ProvisionException {
		synchronized (units) {
			List<IInstallableUnit> cached = units.get(site);
			if (cached != null) {
				return cached;
			}
		}
		return load(site);
	}

	/**
	 * Names the site and reads it into the cache when it is not cached yet.
	 */
	public void add(String name, URI site) throws ProvisionException {
		synchronized (units) {
			if (name != null) {
				names.put(site, name);
			}
		}
		if (!isCached(site)) {
			load(site);
		}
	}

	/**
	 * Drops the site and its name from the cache.
	 */
	public void remove(URI site) {
		synchronized (units) {
			units.remove(site);
			names.remove(site);
		}
	}

	/**
	 * Returns whether the site's units are cached.
	 */
	public boolean isCached(URI site) {
		synchronized (units) {
			return units.containsKey(site);
		}
	}

	private List<IInstallableUnit> load(URI site) throws ProvisionException {
		List<IInstallableUnit> read = Collections.unmodifiableList(
				new ArrayList<IInstallableUnit>(MetadataRepositoryReader.load(site)));
		synchronized (units) {
			units.put(site, read);
		}
		return read;
	}

	private String getLabel(URI site) {
		synchronized (units) {
			String name = names.get(site);
			return name != null ? name + " (" + site + ")" : String.valueOf(site);
		}
	}
}
