package com.privavik.pulse2.tools.explorer.ui;

import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.RealmUpdateSite;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.repository.MetadataRepositoryReader;

/**
 * The explorer's p2 services: the update sites (metadata repositories) it knows of and the
 * installable units read from their content.xml. Registered sites are read in the background; a
 * site asked for before that is read at once. The units are kept until the site is refreshed or
 * removed.
 */
public class ExplorerP2Services {

	private static final ExplorerP2Services INSTANCE = new ExplorerP2Services();

	/**
	 * Registered repositories whose units the background job has still to read.
	 */
	private final Set<URI> pending = new LinkedHashSet<URI>();

	/**
	 * The units of each repository read so far.
	 */
	private final Map<URI, IInstallableUnit[]> loadedUnits = new HashMap<URI, IInstallableUnit[]>();

	/**
	 * Reads the pending repositories one after the other. A site removed while it is read is not
	 * stored; a site that can not be read is logged and left unread, so asking for its units later
	 * tries again.
	 */
	private final Job loadJob = new Job("Reading update sites") {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			while (!monitor.isCanceled()) {
				URI uri;
				synchronized (ExplorerP2Services.this) {
					if (pending.isEmpty())
						break;
					uri = pending.iterator().next();
				}
				IInstallableUnit[] units = null;
				try {
					units = read(uri);
				} catch (ProvisionException e) {
					Logger.getLogger(ExplorerP2Services.class.getName()).log(Level.WARNING,
							"Could not read the update site " + uri, e);
				}
				synchronized (ExplorerP2Services.this) {
					if (pending.remove(uri) && units != null)
						loadedUnits.put(uri, units);
				}
			}
			return Status.OK_STATUS;
		}
	};

	private ExplorerP2Services() {
		loadJob.setSystem(true);
	}

	/**
	 * Returns the shared instance.
	 */
	public static ExplorerP2Services getInstance() {
		return INSTANCE;
	}

	/**
	 * Registers an update site and has its units read in the background, unless they are read
	 * already. A null URI is ignored.
	 */
	public synchronized void addRepository(URI uri) {
		if (uri == null || loadedUnits.containsKey(uri) || !pending.add(uri))
			return;
		loadJob.schedule();
	}

	/**
	 * Registers each of the given update sites.
	 */
	public synchronized void addRepositories(Set<URI> uris) {
		if (uris == null)
			return;
		for (URI uri : uris)
			addRepository(uri);
	}

	/**
	 * Forgets an update site and the units read from it.
	 */
	public synchronized void removeRepository(URI uri) {
		pending.remove(uri);
		loadedUnits.remove(uri);
	}

	/**
	 * Returns whether the units of the update site have been read already, so asking for them does
	 * not reach out to the site.
	 */
	public synchronized boolean hasLoadedRepository(URI uri) {
		return loadedUnits.containsKey(uri);
	}

	/**
	 * Returns the installable units of the site, reading (and registering) the site the first time.
	 * A site that can not be read gives an empty array; the failure is logged and the next call
	 * tries again.
	 */
	public IInstallableUnit[] getInstallableUnitsForUpdateSite(RealmUpdateSite site) {
		URI uri = site.getUpdateSite().getURI();
		synchronized (this) {
			IInstallableUnit[] units = loadedUnits.get(uri);
			if (units != null)
				return units;
		}
		try {
			return load(uri);
		} catch (ProvisionException e) {
			Logger.getLogger(ExplorerP2Services.class.getName()).log(Level.WARNING,
					"Could not read the update site " + site.getName() + " (" + uri + ")", e);
			return new IInstallableUnit[0];
		}
	}

	/**
	 * Reads the site's units again, replacing those read before. When the site can not be read the
	 * units read before are kept and the ProvisionException is thrown.
	 */
	public void refreshUpdateSite(RealmUpdateSite site) throws ProvisionException {
		load(site.getUpdateSite().getURI());
	}

	/**
	 * Deletes the p2 profile of an installed blueprint but keeps its install folder and fetched
	 * artifacts, so its next run installs it again from them.
	 */
	public void deleteProfile(ClientBlueprint install) {
		P2Bridge.deleteProfile(install);
	}

	/**
	 * Reads the site's content.xml outside the lock, then stores the units.
	 */
	private IInstallableUnit[] load(URI uri) throws ProvisionException {
		IInstallableUnit[] units = read(uri);
		synchronized (this) {
			pending.remove(uri);
			loadedUnits.put(uri, units);
		}
		return units;
	}

	/**
	 * Reads all units of the site from its content.xml.
	 */
	private static IInstallableUnit[] read(URI uri) throws ProvisionException {
		List<IInstallableUnit> units = MetadataRepositoryReader.load(uri);
		return units.toArray(new IInstallableUnit[units.size()]);
	}
}
