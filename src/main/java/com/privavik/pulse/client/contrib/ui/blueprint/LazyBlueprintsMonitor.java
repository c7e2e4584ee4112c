package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.User;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.maynstall.model.core.ModelContext;

/**
 * A user's profiles on this machine (My Profiles) and their categories.
 * <p>
 * The profiles are the user's member blueprints on the server, one "rmb-&lt;id&gt;" client
 * blueprint each for every realm the user is a member of, plus the client blueprints kept on
 * this machine for the user that the server no longer has (orphaned). When the server cannot be
 * reached, the kept client blueprints are shown as they are. The categories are kept next to the
 * kept client blueprints, one name a line in
 * ${explorer.home}/blueprints/categories-&lt;user id&gt;.txt; a category a profile's branding names
 * is shown even when it is not in that file.
 * <p>
 * There is one monitor per user for the whole session. {@link #start()} loads the kept profiles
 * at once and syncs with the server in the background, telling the listeners; {@link #stop()}
 * and {@link #dispose()} end that, and the monitor can be started again.
 */
public class LazyBlueprintsMonitor {

	private static final Map<Integer, LazyBlueprintsMonitor> MONITORS = new HashMap<Integer, LazyBlueprintsMonitor>();

	private static final String CATEGORIES_FILE_PREFIX = "categories-"; //$NON-NLS-1$

	private final int userID;

	/**
	 * The profiles by primary id, in load order. Guarded by this.
	 */
	private final Map<String, LazyBlueprint> blueprints = new LinkedHashMap<String, LazyBlueprint>();

	/**
	 * The category objects handed out, by name. Guarded by this.
	 */
	private final Map<String, LazyBlueprintGroup> groups = new HashMap<String, LazyBlueprintGroup>();

	/**
	 * The names of the categories created by the user (the kept file). Guarded by this.
	 */
	private Set<String> categoryNames;

	private final List<ILazyBlueprintsListener> listeners = new CopyOnWriteArrayList<ILazyBlueprintsListener>();

	/**
	 * True once a sync with the server (or its fallback to the kept profiles) has finished.
	 */
	private volatile boolean synced;

	/**
	 * True once the kept profiles have been read.
	 */
	private boolean keptLoaded;

	private final Job syncJob;

	private LazyBlueprintsMonitor(int userID) {
		this.userID = userID;
		syncJob = new Job("Loading profiles") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				sync(monitor);
				return Status.OK_STATUS;
			}
		};
		syncJob.setSystem(true);
	}

	/**
	 * Returns the monitor of the user with the given id (a User id), creating it on first use.
	 */
	public static LazyBlueprintsMonitor getMonitorForUser(int userID) {
		synchronized (MONITORS) {
			LazyBlueprintsMonitor monitor = MONITORS.get(userID);
			if (monitor == null) {
				monitor = new LazyBlueprintsMonitor(userID);
				MONITORS.put(userID, monitor);
			}
			return monitor;
		}
	}

	/**
	 * Loads the profiles kept on this machine and starts a sync with the server in the background;
	 * the listeners hear of each profile added or removed and then of the completed sync.
	 */
	public void start() {
		loadKept();
		syncJob.schedule();
	}

	/**
	 * Stops a sync in progress; the profiles stay as they are.
	 */
	public void stop() {
		syncJob.cancel();
	}

	/**
	 * Stops the monitor and forgets its listeners; it can be started again.
	 */
	public void dispose() {
		stop();
		listeners.clear();
	}

	/**
	 * Adds a listener of the user's profiles and categories.
	 */
	public void addListener(ILazyBlueprintsListener blueprintListener) {
		if (!listeners.contains(blueprintListener)) {
			listeners.add(blueprintListener);
		}
	}

	/**
	 * Removes a listener of the user's profiles and categories.
	 */
	public void removeListener(ILazyBlueprintsListener blueprintListener) {
		listeners.remove(blueprintListener);
	}

	/**
	 * Returns the user's profiles. When the monitor was never started nor synced, it syncs with
	 * the server first (on the caller's thread); otherwise it returns the profiles known so far.
	 */
	public LazyBlueprint[] getBlueprints() {
		boolean mustSync;
		synchronized (this) {
			mustSync = !synced && !keptLoaded;
		}
		if (mustSync) {
			sync(new NullProgressMonitor());
		}
		synchronized (this) {
			return blueprints.values().toArray(new LazyBlueprint[blueprints.size()]);
		}
	}

	/**
	 * Returns the profile made of the given client blueprint (the one with its primary id), or null
	 * when the user has none.
	 */
	public LazyBlueprint getBlueprintFor(ClientBlueprint cb) {
		getBlueprints();
		synchronized (this) {
			return blueprints.get(cb.getPrimaryID());
		}
	}

	/**
	 * Tells whether one of the user's profiles is being installed, updated or uninstalled.
	 */
	public boolean isBusy() {
		for (LazyBlueprint blueprint : getKnownBlueprints()) {
			if (blueprint.getTransientContext().isBusy()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the client blueprints of the user's profiles that can be shared with the group: those
	 * of the group's realm that are still on the server and not shared with it yet.
	 */
	public Set<ClientBlueprint> getBlueprintsForSharing(ClientGroup currentGroup) {
		Set<ClientBlueprint> result = new LinkedHashSet<ClientBlueprint>();
		for (LazyBlueprint blueprint : getBlueprints()) {
			if (blueprint.isOrphanedFromServer()) {
				continue;
			}
			if (currentGroup.getRealm() != null && blueprint.getRealmID() != currentGroup.getRealm().getRealmID()) {
				continue;
			}
			boolean shared = false;
			for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements(false)) {
				if (requirement instanceof ClientBlueprintSharedWithGroup
						&& ((ClientBlueprintSharedWithGroup) requirement).getGroupID() == currentGroup.getGroupID()) {
					shared = true;
					break;
				}
			}
			if (!shared) {
				result.add(blueprint.lookupBlueprint());
			}
		}
		return result;
	}

	/**
	 * Deletes the profiles from this machine: their installs, their kept client blueprints and
	 * their place in My Profiles. The server is not asked. The listeners hear of them once.
	 */
	public void delete(List<LazyBlueprint> toDelete, IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, "Deleting profiles", toDelete.size()); //$NON-NLS-1$
		List<LazyBlueprint> removed = new ArrayList<LazyBlueprint>();
		for (LazyBlueprint blueprint : toDelete) {
			blueprint.deleteFromMachine(true, progress.newChild(1));
			if (forget(blueprint)) {
				removed.add(blueprint);
			}
		}
		progress.done();
		fireRemoved(removed);
	}

	/**
	 * Returns the category with the given name, or null when there is none (or the name is null).
	 */
	public LazyBlueprintGroup getBlueprintGroup(String groupName) {
		if (groupName == null) {
			return null;
		}
		synchronized (this) {
			if (!getCategoryNames().contains(groupName) && !isNamedByBranding(groupName)) {
				return null;
			}
			return group(groupName);
		}
	}

	/**
	 * Returns the user's categories, sorted by name: those created by the user and those the
	 * profiles are filed under.
	 */
	public Collection<LazyBlueprintGroup> getBlueprintGroups() {
		synchronized (this) {
			Set<String> names = new TreeSet<String>(getCategoryNames());
			for (LazyBlueprint blueprint : blueprints.values()) {
				String name = blueprint.getBranding().getGroupName();
				if (name != null) {
					names.add(name);
				}
			}
			List<LazyBlueprintGroup> result = new ArrayList<LazyBlueprintGroup>();
			for (String name : names) {
				result.add(group(name));
			}
			return result;
		}
	}

	/**
	 * Creates a category (or returns the one with that name) and keeps it; the listeners hear of
	 * a new one.
	 */
	public LazyBlueprintGroup newBlueprintGroup(String value) {
		String name = value.trim();
		LazyBlueprintGroup group;
		synchronized (this) {
			if (getCategoryNames().contains(name)) {
				return group(name);
			}
			getCategoryNames().add(name);
			saveCategories();
			group = group(name);
		}
		for (ILazyBlueprintsListener listener : listeners) {
			listener.lazyBlueprintGroupAdded(group);
		}
		return group;
	}

	/**
	 * Deletes a category created by the user; profiles still filed under it keep their branding.
	 * The listeners hear of it.
	 */
	public void removeGroup(LazyBlueprintGroup group) {
		synchronized (this) {
			if (!getCategoryNames().remove(group.getName())) {
				return;
			}
			saveCategories();
			if (!isNamedByBranding(group.getName())) {
				groups.remove(group.getName());
			}
		}
		for (ILazyBlueprintsListener listener : listeners) {
			listener.lazyBlueprintGroupRemoved(group);
		}
	}

	/**
	 * Returns the listeners that also listen to each of the user's profiles.
	 */
	List<ILazyBlueprintListener> getProfileListeners() {
		List<ILazyBlueprintListener> result = new ArrayList<ILazyBlueprintListener>();
		for (ILazyBlueprintsListener listener : listeners) {
			if (listener instanceof ILazyBlueprintListener) {
				result.add((ILazyBlueprintListener) listener);
			}
		}
		return result;
	}

	/**
	 * Returns the profiles whose branding files them under the named category.
	 */
	List<LazyBlueprint> getBlueprintsInGroup(String name) {
		List<LazyBlueprint> result = new ArrayList<LazyBlueprint>();
		for (LazyBlueprint blueprint : getKnownBlueprints()) {
			if (name.equals(blueprint.getBranding().getGroupName())) {
				result.add(blueprint);
			}
		}
		return result;
	}

	/**
	 * Adds the client blueprint as a profile of this user, or updates the profile with its id;
	 * listeners hear of a new profile. Returns the profile.
	 */
	LazyBlueprint add(ClientBlueprint cb) {
		LazyBlueprint blueprint;
		boolean added = false;
		synchronized (this) {
			blueprint = blueprints.get(cb.getPrimaryID());
			if (blueprint == null) {
				blueprint = new LazyBlueprint(this, cb);
				blueprints.put(cb.getPrimaryID(), blueprint);
				added = true;
			}
		}
		if (added) {
			for (ILazyBlueprintsListener listener : listeners) {
				listener.lazyBlueprintAdded(blueprint);
			}
		} else {
			blueprint.update(cb);
		}
		return blueprint;
	}

	/**
	 * Drops the profile from this monitor without telling anyone; returns whether it was here.
	 */
	synchronized boolean forget(LazyBlueprint blueprint) {
		if (blueprints.get(blueprint.getPrimaryID()) != blueprint) {
			return false;
		}
		blueprints.remove(blueprint.getPrimaryID());
		return true;
	}

	/**
	 * Tells the listeners that the profiles were removed.
	 */
	void fireRemoved(List<LazyBlueprint> removed) {
		if (removed.isEmpty()) {
			return;
		}
		for (ILazyBlueprintsListener listener : listeners) {
			listener.lazyBlueprintsRemoved(removed);
		}
	}

	private synchronized List<LazyBlueprint> getKnownBlueprints() {
		return new ArrayList<LazyBlueprint>(blueprints.values());
	}

	/**
	 * Reads the profiles kept on this machine, once, so they show before the server answers.
	 */
	private void loadKept() {
		synchronized (this) {
			if (keptLoaded || synced) {
				keptLoaded = true;
				return;
			}
			keptLoaded = true;
		}
		for (ClientBlueprint cb : ClientBlueprintServices.getKeptBlueprints(userID)) {
			if (cb.getPrimaryID().startsWith(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX)) {
				add(cb);
			}
		}
	}

	/**
	 * Reads the user's profiles (from the server, else the kept ones), brings the monitor's
	 * profiles in line with them and tells the listeners.
	 */
	private void sync(IProgressMonitor monitor) {
		Set<String> before;
		synchronized (this) {
			before = new HashSet<String>(blueprints.keySet());
		}
		// Changes made in place are kept first, as the read merges the kept personal scopes.
		for (LazyBlueprint blueprint : getKnownBlueprints()) {
			blueprint.checkForChanges();
		}
		List<ClientBlueprint> found = readBlueprints(monitor);
		if (monitor.isCanceled()) {
			return;
		}
		Set<String> foundIDs = new HashSet<String>();
		for (ClientBlueprint cb : found) {
			foundIDs.add(cb.getPrimaryID());
			add(cb);
		}
		// Only profiles known before the read are dropped, so one added meanwhile (goLazy) stays.
		List<LazyBlueprint> removed = new ArrayList<LazyBlueprint>();
		for (String id : before) {
			if (foundIDs.contains(id)) {
				continue;
			}
			LazyBlueprint blueprint;
			synchronized (this) {
				blueprint = blueprints.get(id);
			}
			if (blueprint != null && forget(blueprint)) {
				removed.add(blueprint);
			}
		}
		synchronized (this) {
			synced = true;
		}
		fireRemoved(removed);
		for (ILazyBlueprintsListener listener : listeners) {
			listener.lazyBlueprintsSyncComplete();
		}
	}

	/**
	 * Returns the client blueprints of the user's member blueprints in every realm plus the kept
	 * ones the server no longer has; when the server cannot be reached, the kept ones.
	 */
	private List<ClientBlueprint> readBlueprints(IProgressMonitor monitor) {
		List<ClientBlueprint> result = new ArrayList<ClientBlueprint>();
		Set<String> ids = new HashSet<String>();
		try {
			User user = (User) ModelContext.createModelContext().get(User.class, userID);
			if (user == null) {
				throw new CoreException(new Status(IStatus.ERROR, LazyBlueprint.PLUGIN_ID, "The server has no user " + userID)); //$NON-NLS-1$
			}
			Set<RealmMember> members = user.getRealms() != null ? user.getRealms() : new HashSet<RealmMember>();
			SubMonitor progress = SubMonitor.convert(monitor, "Loading profiles", members.size()); //$NON-NLS-1$
			for (RealmMember member : members) {
				for (ClientBlueprint cb : ClientBlueprintServices.getBlueprints(member, progress.newChild(1))) {
					if (ids.add(cb.getPrimaryID())) {
						result.add(cb);
					}
				}
			}
		} catch (CoreException e) {
			Logger.getLogger(LazyBlueprintsMonitor.class.getName()).log(Level.WARNING, "Cannot read the profiles of user " + userID + " from the server", e); //$NON-NLS-1$ //$NON-NLS-2$
			return keptMemberBlueprints(ids, false);
		} catch (RuntimeException e) {
			Logger.getLogger(LazyBlueprintsMonitor.class.getName()).log(Level.WARNING, "Cannot read the profiles of user " + userID + " from the server", e); //$NON-NLS-1$ //$NON-NLS-2$
			return keptMemberBlueprints(ids, false);
		}
		// Kept profiles of realms the user is no longer a member of are orphaned too.
		result.addAll(keptMemberBlueprints(ids, true));
		return result;
	}

	/**
	 * Returns the kept member blueprints of the user whose ids are not among the given ones;
	 * markOrphaned marks (and keeps) them as gone from the server.
	 */
	private List<ClientBlueprint> keptMemberBlueprints(Set<String> exceptIDs, boolean markOrphaned) {
		List<ClientBlueprint> result = new ArrayList<ClientBlueprint>();
		for (ClientBlueprint kept : ClientBlueprintServices.getKeptBlueprints(userID)) {
			if (exceptIDs.contains(kept.getPrimaryID()) || !kept.getPrimaryID().startsWith(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX)) {
				continue;
			}
			if (markOrphaned && !kept.isOrphanedFromServer()) {
				kept.setOrphanedFromServer(true);
				try {
					ClientBlueprintServices.save(kept);
				} catch (IOException e) {
					Logger.getLogger(LazyBlueprintsMonitor.class.getName()).log(Level.WARNING, "Cannot keep " + kept, e); //$NON-NLS-1$
				}
			}
			result.add(kept);
		}
		return result;
	}

	private LazyBlueprintGroup group(String name) {
		LazyBlueprintGroup group = groups.get(name);
		if (group == null) {
			group = new LazyBlueprintGroup(this, name);
			groups.put(name, group);
		}
		return group;
	}

	private boolean isNamedByBranding(String name) {
		for (LazyBlueprint blueprint : blueprints.values()) {
			ClientBlueprintBranding branding = blueprint.getBranding();
			if (name.equals(branding.getGroupName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the names of the categories the user created, read from the kept file on first use.
	 */
	private Set<String> getCategoryNames() {
		if (categoryNames == null) {
			categoryNames = new TreeSet<String>();
			File file = getCategoriesFile();
			if (file.isFile()) {
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
					try {
						for (String line = reader.readLine(); line != null; line = reader.readLine()) {
							if (line.trim().length() > 0) {
								categoryNames.add(line.trim());
							}
						}
					} finally {
						reader.close();
					}
				} catch (IOException e) {
					Logger.getLogger(LazyBlueprintsMonitor.class.getName()).log(Level.WARNING, "Cannot read " + file, e); //$NON-NLS-1$
				}
			}
		}
		return categoryNames;
	}

	private void saveCategories() {
		File file = getCategoriesFile();
		try {
			File folder = file.getParentFile();
			if (!folder.isDirectory() && !folder.mkdirs()) {
				throw new IOException("Cannot create " + folder); //$NON-NLS-1$
			}
			Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
			try {
				for (String name : categoryNames) {
					writer.write(name);
					writer.write('\n');
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			Logger.getLogger(LazyBlueprintsMonitor.class.getName()).log(Level.WARNING, "Cannot keep the profile categories in " + file, e); //$NON-NLS-1$
		}
	}

	private File getCategoriesFile() {
		return new File(ClientBlueprintServices.getBlueprintsFolder(), CATEGORIES_FILE_PREFIX + userID + ".txt"); //$NON-NLS-1$
	}
}
