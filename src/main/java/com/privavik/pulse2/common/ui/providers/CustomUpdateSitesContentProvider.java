package com.privavik.pulse2.common.ui.providers;

import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.provisional.p2.core.ProvisionException;
import org.eclipse.equinox.internal.provisional.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.internal.provisional.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.provisional.p2.metadata.repository.MetadataRepositoryReader;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * Tree of update sites and their units. The input is a Realm (its publicly shown sites) or a
 * RealmMember (his bookmarked sites). A site's units are read in the background from its p2
 * metadata the first time the site is opened; until then the site shows a "Loading..." row, and a
 * failure shows the error message as a row. A site lists the units of its categories under the
 * category units and its other top-level units under "Uncategorized" (or directly when the site
 * has no categories). Units are wrapped in LightweightTreeWrappers whose parent is the node they
 * show under.
 */
public class CustomUpdateSitesContentProvider implements ITreeContentProvider {

	/**
	 * The row a site shows while its units are read.
	 */
	private static final String LOADING = "Loading..."; //$NON-NLS-1$

	private static final String UNCATEGORIZED = "Uncategorized"; //$NON-NLS-1$

	private static final Object[] NONE = new Object[0];

	private final TreeViewer viewer;

	private final Set<IUpdateSiteLoadListener> loadListeners = new LinkedHashSet<IUpdateSiteLoadListener>();

	/**
	 * The units read for each site URI.
	 */
	private final Map<URI, List<IInstallableUnit>> units = new HashMap<URI, List<IInstallableUnit>>();

	/**
	 * The error message for each site URI whose units could not be read.
	 */
	private final Map<URI, String> errors = new HashMap<URI, String>();

	/**
	 * The site URIs being read.
	 */
	private final Set<URI> loading = new HashSet<URI>();

	/**
	 * Creates the provider for the viewer, which is refreshed when a site's units have been read.
	 */
	public CustomUpdateSitesContentProvider(TreeViewer viewer) {
		this.viewer = viewer;
	}

	/**
	 * Adds a listener told each time a site's units have been read.
	 */
	public void addLoadListener(IUpdateSiteLoadListener listener) {
		synchronized (loadListeners) {
			loadListeners.add(listener);
		}
	}

	/**
	 * Returns the sites of the input: a Realm's publicly shown sites or a RealmMember's bookmarks.
	 */
	public Object[] getElements(Object input) {
		if (input instanceof Realm) {
			List<RealmUpdateSite> sites = new ArrayList<RealmUpdateSite>();
			for (RealmUpdateSite site : ((Realm) input).getUpdateSites()) {
				if (site.isPubliclyShown()) {
					sites.add(site);
				}
			}
			return sites.toArray();
		}
		if (input instanceof RealmMember) {
			RealmUpdateSiteSet favorites = ((RealmMember) input).getFavoriteUpdateSites();
			if (favorites == null) {
				return NONE;
			}
			return favorites.getUpdateSites().toArray();
		}
		return NONE;
	}

	public Object[] getChildren(Object parent) {
		if (parent instanceof RealmUpdateSite) {
			return getSiteChildren((RealmUpdateSite) parent);
		}
		if (parent instanceof CustomUpdateSiteCategory) {
			RealmUpdateSite site = ((CustomUpdateSiteCategory) parent).getParent();
			return wrap(getUncategorizedUnits(getUnits(site)), parent);
		}
		if (parent instanceof LightweightTreeWrapper) {
			LightweightTreeWrapper wrapper = (LightweightTreeWrapper) parent;
			if (isCategory(wrapper.getModel())) {
				RealmUpdateSite site = getSite(wrapper);
				return wrap(getMembers((IInstallableUnit) wrapper.getModel(), getUnits(site)), wrapper);
			}
		}
		return NONE;
	}

	public Object getParent(Object element) {
		if (element instanceof LightweightTreeWrapper) {
			return ((LightweightTreeWrapper) element).getParent();
		}
		if (element instanceof CustomUpdateSiteCategory) {
			return ((CustomUpdateSiteCategory) element).getParent();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		if (element instanceof RealmUpdateSite || element instanceof CustomUpdateSiteCategory) {
			return true;
		}
		if (element instanceof LightweightTreeWrapper) {
			return isCategory(((LightweightTreeWrapper) element).getModel());
		}
		return false;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * The categories of a read site, then its uncategorized group; the loading or error row while
	 * it is not read.
	 */
	private Object[] getSiteChildren(RealmUpdateSite site) {
		URI uri = site.getUpdateSite().getURI();
		List<IInstallableUnit> siteUnits;
		synchronized (units) {
			siteUnits = units.get(uri);
			if (siteUnits == null) {
				String error = errors.get(uri);
				if (error != null) {
					return new Object[] { error };
				}
				if (loading.add(uri)) {
					new LoadJob(site).schedule();
				}
				return new Object[] { LOADING };
			}
		}
		List<Object> children = new ArrayList<Object>();
		boolean hasCategories = false;
		for (IInstallableUnit unit : getTopLevelCategories(siteUnits)) {
			children.add(new LightweightTreeWrapper(unit, site));
			hasCategories = true;
		}
		List<IInstallableUnit> uncategorized = getUncategorizedUnits(siteUnits);
		if (hasCategories) {
			if (!uncategorized.isEmpty()) {
				children.add(new CustomUpdateSiteCategory(UNCATEGORIZED, site));
			}
		} else {
			children.addAll(Arrays.asList(wrap(uncategorized, site)));
		}
		return children.toArray();
	}

	/**
	 * The units read for the site; none while it is not read.
	 */
	private List<IInstallableUnit> getUnits(RealmUpdateSite site) {
		if (site == null) {
			return new ArrayList<IInstallableUnit>();
		}
		synchronized (units) {
			List<IInstallableUnit> siteUnits = units.get(site.getUpdateSite().getURI());
			return siteUnits == null ? new ArrayList<IInstallableUnit>() : siteUnits;
		}
	}

	/**
	 * Walks up a wrapper's parents to its update site.
	 */
	private RealmUpdateSite getSite(Object node) {
		while (node instanceof LightweightTreeWrapper) {
			node = ((LightweightTreeWrapper) node).getParent();
		}
		if (node instanceof CustomUpdateSiteCategory) {
			return ((CustomUpdateSiteCategory) node).getParent();
		}
		return node instanceof RealmUpdateSite ? (RealmUpdateSite) node : null;
	}

	private static boolean isCategory(Object model) {
		return model instanceof IInstallableUnit
				&& "true".equals(((IInstallableUnit) model).getProperty(IInstallableUnit.PROP_TYPE_CATEGORY)); //$NON-NLS-1$
	}

	/**
	 * The units of the site that the category requires.
	 */
	private static List<IInstallableUnit> getMembers(IInstallableUnit category, Collection<IInstallableUnit> siteUnits) {
		List<IInstallableUnit> members = new ArrayList<IInstallableUnit>();
		for (IInstallableUnit unit : siteUnits) {
			if (unit != category && isRequiredBy(unit, category)) {
				members.add(unit);
			}
		}
		return members;
	}

	/**
	 * The categories that no other category of the site lists.
	 */
	private static List<IInstallableUnit> getTopLevelCategories(Collection<IInstallableUnit> siteUnits) {
		List<IInstallableUnit> result = new ArrayList<IInstallableUnit>();
		for (IInstallableUnit unit : siteUnits) {
			if (isCategory(unit) && !isRequiredByAny(unit, siteUnits, true)) {
				result.add(unit);
			}
		}
		return result;
	}

	/**
	 * The units that are neither categories nor listed by one, nor required by another unit of
	 * the site (so a feature's plug-ins do not show beside it).
	 */
	private static List<IInstallableUnit> getUncategorizedUnits(Collection<IInstallableUnit> siteUnits) {
		List<IInstallableUnit> result = new ArrayList<IInstallableUnit>();
		for (IInstallableUnit unit : siteUnits) {
			if (!isCategory(unit) && !isRequiredByAny(unit, siteUnits, false)) {
				result.add(unit);
			}
		}
		return result;
	}

	private static boolean isRequiredByAny(IInstallableUnit unit, Collection<IInstallableUnit> siteUnits,
			boolean categoriesOnly) {
		for (IInstallableUnit other : siteUnits) {
			if (other != unit && (!categoriesOnly || isCategory(other)) && isRequiredBy(unit, other)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether the other unit requires the unit by its id, in the required version range.
	 */
	private static boolean isRequiredBy(IInstallableUnit unit, IInstallableUnit other) {
		IRequiredCapability[] required = other.getRequiredCapabilities();
		if (required == null) {
			return false;
		}
		for (IRequiredCapability capability : required) {
			if (IInstallableUnit.NAMESPACE_IU_ID.equals(capability.getNamespace())
					&& unit.getId().equals(capability.getName())
					&& (capability.getRange() == null || capability.getRange().isIncluded(unit.getVersion()))) {
				return true;
			}
		}
		return false;
	}

	private static Object[] wrap(List<IInstallableUnit> models, Object parent) {
		Object[] result = new Object[models.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new LightweightTreeWrapper(models.get(i), parent);
		}
		return result;
	}

	/**
	 * Reads a site's units, then refreshes the site in the viewer and tells the load listeners.
	 */
	private class LoadJob extends Job {

		private final RealmUpdateSite site;

		LoadJob(RealmUpdateSite site) {
			super("Reading update site " + site.getName()); //$NON-NLS-1$
			this.site = site;
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			URI uri = site.getUpdateSite().getURI();
			List<IInstallableUnit> read = null;
			String error = null;
			try {
				read = MetadataRepositoryReader.load(uri);
			} catch (ProvisionException e) {
				error = e.getMessage();
				if (error == null) {
					error = "Unable to read the update site"; //$NON-NLS-1$
				}
			}
			synchronized (units) {
				loading.remove(uri);
				if (read != null) {
					units.put(uri, read);
				} else {
					errors.put(uri, error);
				}
			}
			final Control control = viewer.getControl();
			if (control != null && !control.isDisposed()) {
				control.getDisplay().asyncExec(new Runnable() {
					public void run() {
						if (control.isDisposed()) {
							return;
						}
						viewer.refresh(site);
						List<IUpdateSiteLoadListener> listeners;
						synchronized (loadListeners) {
							listeners = new ArrayList<IUpdateSiteLoadListener>(loadListeners);
						}
						for (IUpdateSiteLoadListener listener : listeners) {
							listener.updateSiteLoaded(site);
						}
					}
				});
			}
			return Status.OK_STATUS;
		}
	}
}
