package com.privavik.pulse.client.contrib.ui.provisional.software;

import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.repository.MetadataRepositoryReader;

/**
 * Finds installable units by id on update sites, reading each site's p2 metadata once per session
 * and remembering every unit found.
 */
public class CollabP2Tools {

	private static final CollabP2Tools INSTANCE = new CollabP2Tools();

	/**
	 * The units of every site read so far, by site.
	 */
	private final Map<URI, List<IInstallableUnit>> siteUnits = new HashMap<URI, List<IInstallableUnit>>();

	/**
	 * The newest unit found for each id.
	 */
	private final Map<String, IInstallableUnit> units = new HashMap<String, IInstallableUnit>();

	private CollabP2Tools() {
	}

	/**
	 * Returns the shared instance.
	 */
	public static CollabP2Tools getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the unit with this id found by an earlier lookup, or null; it never reads a site.
	 */
	public synchronized IInstallableUnit getCachedInstallableUnit(String id) {
		return units.get(id);
	}

	/**
	 * Returns the newest unit with this id on any of the update sites, or null when none has it.
	 * A site that cannot be read is skipped (and tried again on a later lookup).
	 */
	public IInstallableUnit getInstallableUnit(String id, Collection<URI> updateSiteURIs) {
		IInstallableUnit found = getCachedInstallableUnit(id);
		if (found != null || updateSiteURIs == null) {
			return found;
		}
		for (URI site : updateSiteURIs) {
			for (IInstallableUnit unit : getUnits(site)) {
				if (unit.getId().equals(id)
						&& (found == null || unit.getVersion().compareTo(found.getVersion()) > 0)) {
					found = unit;
				}
			}
		}
		if (found != null) {
			synchronized (this) {
				units.put(id, found);
			}
		}
		return found;
	}

	/**
	 * Returns the units of one update site, reading its metadata on first use; an empty list when
	 * it cannot be read.
	 */
	public List<IInstallableUnit> getUnits(URI site) {
		synchronized (this) {
			List<IInstallableUnit> cached = siteUnits.get(site);
			if (cached != null) {
				return cached;
			}
		}
		try {
			List<IInstallableUnit> read = MetadataRepositoryReader.load(site);
			synchronized (this) {
				siteUnits.put(site, read);
			}
			return read;
		} catch (ProvisionException e) {
			Logger.getLogger(CollabP2Tools.class.getName()).log(Level.WARNING, "Could not read update site " + site, e); //$NON-NLS-1$
			return Collections.emptyList();
		}
	}
}
