package com.privavik.pulse.client.contrib.ui.provisional.software;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.provisional.p2.core.Version;
import org.eclipse.equinox.internal.provisional.p2.metadata.IArtifactKey;
import org.eclipse.equinox.internal.provisional.p2.metadata.ICopyright;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.internal.provisional.p2.metadata.ILicense;
import org.eclipse.equinox.internal.provisional.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.ITouchpointData;
import org.eclipse.equinox.internal.provisional.p2.metadata.ITouchpointType;
import org.eclipse.equinox.internal.provisional.p2.metadata.IUpdateDescriptor;

/**
 * Hands out placeholder units at once and looks the real units up on their update sites in a
 * background job, telling its listeners after each one; a placeholder then answers with the real
 * unit's data.
 */
public class IULazyLoader {

	private static final IULazyLoader DEFAULT = new IULazyLoader();

	/**
	 * Every placeholder handed out, by id, so each id is looked up once. Guarded by this.
	 */
	private final Map<String, PlaceholderInstallableUnit> placeholders = new HashMap<String, PlaceholderInstallableUnit>();

	/**
	 * Placeholders still to look up, oldest first. Guarded by this.
	 */
	private final LinkedList<PlaceholderInstallableUnit> toLoad = new LinkedList<PlaceholderInstallableUnit>();

	private final List<IIULazyLoaderListener> listeners = new CopyOnWriteArrayList<IIULazyLoaderListener>();

	private final Job job = new Job("Finding software...") { //$NON-NLS-1$
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			return loadAll(monitor);
		}
	};

	private IULazyLoader() {
		job.setSystem(true);
	}

	/**
	 * Returns the shared loader.
	 */
	public static IULazyLoader getDefault() {
		return DEFAULT;
	}

	/**
	 * Adds a listener told after each unit is looked up.
	 */
	public void addListener(IIULazyLoaderListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes a listener.
	 */
	public void removeListener(IIULazyLoaderListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Returns the unit with this id: the real one when it was already found, otherwise a
	 * placeholder whose real unit is looked up on the update sites in the background.
	 */
	public IInstallableUnit getPlaceholderIU(String id, Collection<URI> updateSiteURIs) {
		IInstallableUnit cached = CollabP2Tools.getInstance().getCachedInstallableUnit(id);
		if (cached != null) {
			return cached;
		}
		synchronized (this) {
			PlaceholderInstallableUnit placeholder = placeholders.get(id);
			if (placeholder != null) {
				return placeholder;
			}
			placeholder = new PlaceholderInstallableUnit(id, updateSiteURIs);
			placeholders.put(id, placeholder);
			toLoad.add(placeholder);
			job.schedule();
			return placeholder;
		}
	}

	/**
	 * Looks up the queued placeholders one by one until the queue is empty.
	 */
	private IStatus loadAll(IProgressMonitor monitor) {
		while (!monitor.isCanceled()) {
			PlaceholderInstallableUnit placeholder;
			synchronized (this) {
				if (toLoad.isEmpty()) {
					return Status.OK_STATUS;
				}
				placeholder = toLoad.removeFirst();
			}
			placeholder.setRealIU(CollabP2Tools.getInstance().getInstallableUnit(placeholder.getId(),
					placeholder.updateSiteURIs));
			for (IIULazyLoaderListener listener : listeners) {
				listener.iuLoaded();
			}
		}
		return Status.CANCEL_STATUS;
	}

	/**
	 * Stands in for a unit not looked up yet: it has the id, and once the real unit is known it
	 * forwards every query to it. A unit that no site has stays a bare id.
	 */
	private static final class PlaceholderInstallableUnit implements IInstallableUnit {

		private final String id;
		private final List<URI> updateSiteURIs;
		private volatile IInstallableUnit iu;

		PlaceholderInstallableUnit(String id, Collection<URI> updateSiteURIs) {
			this.id = id;
			this.updateSiteURIs = updateSiteURIs != null ? new ArrayList<URI>(updateSiteURIs) : Collections.<URI> emptyList();
		}

		void setRealIU(IInstallableUnit iu) {
			this.iu = iu;
		}

		public IArtifactKey[] getArtifacts() {
			return iu != null ? iu.getArtifacts() : new IArtifactKey[0];
		}

		public ICopyright getCopyright() {
			return iu != null ? iu.getCopyright() : null;
		}

		public String getFilter() {
			return iu != null ? iu.getFilter() : null;
		}

		public IInstallableUnitFragment[] getFragments() {
			return iu != null ? iu.getFragments() : new IInstallableUnitFragment[0];
		}

		public String getId() {
			return id;
		}

		public ILicense getLicense() {
			return iu != null ? iu.getLicense() : null;
		}

		public Map getProperties() {
			return iu != null ? iu.getProperties() : Collections.emptyMap();
		}

		public String getProperty(String key) {
			return iu != null ? iu.getProperty(key) : null;
		}

		public IProvidedCapability[] getProvidedCapabilities() {
			return iu != null ? iu.getProvidedCapabilities() : new IProvidedCapability[0];
		}

		public IRequiredCapability[] getRequiredCapabilities() {
			return iu != null ? iu.getRequiredCapabilities() : new IRequiredCapability[0];
		}

		public ITouchpointData[] getTouchpointData() {
			return iu != null ? iu.getTouchpointData() : new ITouchpointData[0];
		}

		public ITouchpointType getTouchpointType() {
			return iu != null ? iu.getTouchpointType() : null;
		}

		public IUpdateDescriptor getUpdateDescriptor() {
			return iu != null ? iu.getUpdateDescriptor() : null;
		}

		public Version getVersion() {
			return iu != null ? iu.getVersion() : Version.emptyVersion;
		}

		public boolean isFragment() {
			return iu != null && iu.isFragment();
		}

		public boolean isResolved() {
			return iu != null && iu.isResolved();
		}

		public boolean isSingleton() {
			return iu == null || iu.isSingleton();
		}

		public IInstallableUnit unresolved() {
			return iu != null ? iu.unresolved() : this;
		}

		public int compareTo(Object o) {
			if (!(o instanceof IInstallableUnit)) {
				return 0;
			}
			IInstallableUnit other = (IInstallableUnit) o;
			int result = id.compareTo(other.getId());
			return result != 0 ? result : getVersion().compareTo(other.getVersion());
		}

		public IRequiredCapability[] getMetaRequiredCapabilities() {
			return iu != null ? iu.getMetaRequiredCapabilities() : new IRequiredCapability[0];
		}

		public boolean satisfies(IRequiredCapability capability) {
			return iu != null && iu.satisfies(capability);
		}
	}
}
