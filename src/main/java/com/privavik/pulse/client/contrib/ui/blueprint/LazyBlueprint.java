package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.exec.LaunchService;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintFreshness;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithGroup;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintSharedWithMember;
import com.privavik.pulse2.client.common.provisioning.blueprint.ConflictingRequirementsException;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.blueprint.InvalidRequirementException;
import com.privavik.pulse2.client.common.provisioning.blueprint.UnmodifiableScopeException;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.internal.provisional.p2.engine.IProfile;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A profile of the user on this machine (an entry of My Profiles): a {@link ClientBlueprint} with
 * its session state and listeners. Reads go to the current client blueprint; changes to its
 * requirements are kept on this machine and told to the listeners, also when a requirement handed
 * out by {@link #getRequirementsByScope(ClientBlueprintRequirementScope)} is changed in place (such
 * changes are noticed right after the UI event that made them, or shortly after on other threads).
 * Install, run and uninstall go through P2LauncherServices and LaunchService.
 */
public class LazyBlueprint {

	static final String PLUGIN_ID = "com.privavik.pulse2.tools.explorer.ui"; //$NON-NLS-1$

	private final LazyBlueprintsMonitor blueprintsMonitor;
	private final String primaryID;
	private volatile ClientBlueprint blueprint;

	/**
	 * Each requirement of the client blueprint with its content as last seen, per scope and key.
	 * Guarded by this.
	 */
	private Map<ClientBlueprintRequirementScope, Map<String, RequirementState>> snapshot;

	private final TransientContext transientContext = new TransientContext();
	private final List<ILazyBlueprintListener> listeners = new CopyOnWriteArrayList<ILazyBlueprintListener>();
	private final AtomicBoolean changeCheckPending = new AtomicBoolean();
	private final Job changeCheckJob;

	LazyBlueprint(LazyBlueprintsMonitor blueprintsMonitor, ClientBlueprint blueprint) {
		this.blueprintsMonitor = blueprintsMonitor;
		this.primaryID = blueprint.getPrimaryID();
		this.blueprint = blueprint;
		this.snapshot = takeSnapshot(blueprint);
		changeCheckJob = new Job("Checking profile changes") { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				changeCheckPending.set(false);
				checkForChanges();
				return Status.OK_STATUS;
			}
		};
		changeCheckJob.setSystem(true);
	}

	/**
	 * Returns the profile of the client blueprint among its user's profiles, adding it there when
	 * the user has no profile with its id yet (and updating that profile otherwise).
	 */
	public static LazyBlueprint goLazy(ClientBlueprint blueprint) {
		return LazyBlueprintsMonitor.getMonitorForUser(blueprint.getUserID()).add(blueprint);
	}

	/**
	 * Returns a profile of the client blueprint that is not among its user's profiles, so a
	 * catalog or shared profile can be installed and run without adding it to My Profiles.
	 */
	public static LazyBlueprint goTransient(ClientBlueprint blueprint) {
		return new LazyBlueprint(LazyBlueprintsMonitor.getMonitorForUser(blueprint.getUserID()), blueprint);
	}

	/**
	 * Returns the current client blueprint of the profile.
	 */
	public ClientBlueprint lookupBlueprint() {
		return blueprint;
	}

	/**
	 * Returns the monitor of the user the profile belongs to.
	 */
	public LazyBlueprintsMonitor getMonitor() {
		return blueprintsMonitor;
	}

	/**
	 * Returns the profile's session state.
	 */
	public TransientContext getTransientContext() {
		return transientContext;
	}

	/**
	 * Returns the profile's id, such as "rmb-12".
	 */
	public String getPrimaryID() {
		return primaryID;
	}

	/**
	 * Returns the ids of the server blueprints the profile stands for, such as {"rcb-9", "rmb-4"}.
	 */
	public SortedSet<String> getRepresentedIDs() {
		return blueprint.getRepresentedIDs();
	}

	/**
	 * Tells whether the profile stands for the server blueprint with the given id.
	 */
	public boolean containsID(String id) {
		return getRepresentedIDs().contains(id);
	}

	/**
	 * Returns the branding combined from all scopes (a copy: change a scope's branding instead).
	 */
	public ClientBlueprintBranding getBranding() {
		return blueprint.getBranding();
	}

	/**
	 * Returns the id of the realm the profile belongs to.
	 */
	public int getRealmID() {
		return blueprint.getRealmID();
	}

	/**
	 * Returns the id of the user the profile belongs to.
	 */
	public int getUserID() {
		return blueprint.getUserID();
	}

	/**
	 * Returns the id of the catalog blueprint the profile was made from, or null.
	 */
	public String getCatalogID() {
		return blueprint.getCatalogID();
	}

	/**
	 * Returns the filter on the machine's environment the profile is meant for, or null.
	 */
	public String getFilter() {
		return blueprint.getFilter();
	}

	/**
	 * Returns the scope the profile's properties are looked up in.
	 */
	public PropertyScope getPropertyScope() {
		return blueprint.getPropertyScope();
	}

	/**
	 * Returns the software catalog of the profile's realm.
	 */
	public ClientCatalog getCatalog() throws CoreException {
		return blueprint.getCatalog();
	}

	/**
	 * Returns the update sites the profile's requirements name.
	 */
	public URI[] getUpdateSiteURIs() {
		return blueprint.getUpdateSiteURIs();
	}

	/**
	 * Returns the folder the profile is (or would be) installed into.
	 */
	public File getInstallFolder() {
		return blueprint.getInstallFolder();
	}

	/**
	 * Returns the blueprint as it was when the profile was last installed, or null.
	 */
	public IClientBlueprintMeta getInstalledMeta() throws IOException {
		return blueprint.getInstalledMeta();
	}

	/**
	 * Tells whether the profile is installed on this machine.
	 */
	public boolean isInstalled() {
		return blueprint.isInstalled();
	}

	/**
	 * Tells whether the server no longer has the profile; it then lives only on this machine.
	 */
	public boolean isOrphanedFromServer() {
		return blueprint.isOrphanedFromServer();
	}

	/**
	 * Tells whether the profile is shared with a group or another member.
	 */
	public boolean isShared() {
		for (ClientBlueprintRequirement requirement : blueprint.getMergedRequirements(false)) {
			if (requirement instanceof ClientBlueprintSharedWithGroup
					|| requirement instanceof ClientBlueprintSharedWithMember) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the requirements of one scope. They may be changed in place; the change is kept and
	 * told to the listeners as a changed requirement.
	 */
	public SortedSet<ClientBlueprintRequirement> getRequirementsByScope(ClientBlueprintRequirementScope scope) {
		scheduleChangeCheck();
		return blueprint.getRequirementsByScope(scope);
	}

	/**
	 * Returns the requirements of all scopes with brandings and enablements combined.
	 */
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements() {
		return getMergedRequirements(true);
	}

	/**
	 * Returns the requirements of all scopes, a narrower scope winning; with combineSingletons the
	 * brandings and enablements are combined into one each.
	 */
	public SortedSet<ClientBlueprintRequirement> getMergedRequirements(boolean combineSingletons) {
		scheduleChangeCheck();
		return blueprint.getMergedRequirements(combineSingletons);
	}

	/**
	 * Returns the first merged requirement of the given type, or null.
	 */
	public <T> T getMergedRequirement(Class<T> type) {
		return blueprint.getMergedRequirement(type);
	}

	/**
	 * Adds a requirement to a scope (not BASE), keeps the profile and tells the listeners.
	 */
	public void addRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		List<ClientBlueprintRequirement> list = new ArrayList<ClientBlueprintRequirement>();
		list.add(requirement);
		addRequirements(scope, list);
	}

	/**
	 * Adds requirements to a scope (not BASE), all or none, keeps the profile and tells the
	 * listeners of each.
	 */
	public void addRequirements(ClientBlueprintRequirementScope scope, List<ClientBlueprintRequirement> requirements)
			throws ConflictingRequirementsException, InvalidRequirementException, UnmodifiableScopeException {
		checkForChanges();
		synchronized (this) {
			blueprint.addRequirements(scope, requirements);
			snapshot = takeSnapshot(blueprint);
			keep();
		}
		for (ClientBlueprintRequirement requirement : requirements) {
			for (ILazyBlueprintListener listener : getAllListeners()) {
				listener.lazyBlueprintRequirementAdded(this, scope, requirement);
			}
		}
	}

	/**
	 * Removes a requirement (or the one with its key) from a scope (not BASE), keeps the profile
	 * and tells the listeners; returns whether it was there.
	 */
	public boolean removeRequirement(ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement)
			throws UnmodifiableScopeException {
		checkForChanges();
		boolean removed;
		synchronized (this) {
			removed = blueprint.removeRequirement(scope, requirement);
			snapshot = takeSnapshot(blueprint);
			if (removed) {
				keep();
			}
		}
		if (removed) {
			for (ILazyBlueprintListener listener : getAllListeners()) {
				listener.lazyBlueprintRequirementRemoved(this, scope, requirement);
			}
		}
		return removed;
	}

	/**
	 * Installs the profile (or brings its install up to date) and runs it, in a background job;
	 * the profile is busy meanwhile. A failure is shown in a dialog on the shell.
	 */
	public void apply(final Shell shell) {
		final String title = getBranding().getTitle();
		Job job = new Job(MessageFormat.format("Running {0}", title)) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				SubMonitor progress = SubMonitor.convert(monitor, 10);
				setBusy(true);
				try {
					checkForChanges();
					ClientBlueprint cb = lookupBlueprint();
					IProfile profile = P2LauncherServices.getDefault().install(cb, progress.newChild(9));
					try {
						cb.saveInstalledMeta();
					} catch (IOException e) {
						Logger.getLogger(LazyBlueprint.class.getName()).log(Level.WARNING, "Cannot record the installed profile " + primaryID, e); //$NON-NLS-1$
					}
					LaunchService.launch(profile, progress.newChild(1));
				} catch (CoreException e) {
					Logger.getLogger(LazyBlueprint.class.getName()).log(Level.SEVERE, "Could not install and run " + primaryID, e); //$NON-NLS-1$
					showError(shell, "Unable to Run Profile", MessageFormat.format( //$NON-NLS-1$
							"{0} could not be installed and run.  {1}", title, e.getStatus().getMessage())); //$NON-NLS-1$
				} finally {
					setBusy(false);
					fireStructuralChange();
					progress.done();
				}
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Deletes the profile's install folder; the profile stays in My Profiles. The profile is busy
	 * meanwhile; with notify the listeners hear of the structural change afterwards. A failure is
	 * logged and shown in a dialog.
	 */
	public void uninstall(boolean notify, IProgressMonitor monitor) {
		setBusy(true);
		try {
			P2LauncherServices.getDefault().uninstall(lookupBlueprint(), monitor);
		} catch (CoreException e) {
			Logger.getLogger(LazyBlueprint.class.getName()).log(Level.SEVERE, "Could not uninstall " + primaryID, e); //$NON-NLS-1$
			showError(null, "Unable to Uninstall Profile", e.getStatus().getMessage()); //$NON-NLS-1$
		} finally {
			setBusy(false);
			if (notify) {
				fireStructuralChange();
			}
		}
	}

	/**
	 * Deletes the profile from this machine (with its install when deleteInstall) and from My
	 * Profiles; the server is not asked. The user's monitor tells its listeners.
	 */
	public void delete(boolean deleteInstall, IProgressMonitor monitor) {
		deleteFromMachine(deleteInstall, monitor);
		if (blueprintsMonitor.forget(this)) {
			blueprintsMonitor.fireRemoved(Collections.singletonList(this));
		}
	}

	/**
	 * Deletes the install (when asked and installed) and the kept client blueprint.
	 */
	void deleteFromMachine(boolean deleteInstall, IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		if (deleteInstall && isInstalled()) {
			uninstall(false, monitor);
		}
		ClientBlueprintServices.delete(lookupBlueprint());
	}

	/**
	 * Duplicates the profile on the server under the given name ("duplicateBlueprint") and adds
	 * the copy to the user's profiles, with this profile's personal requirements. Only profiles the
	 * server has ("rmb-" ids) can be duplicated.
	 */
	public void copy(String blueprintName, IProgressMonitor monitor) throws CoreException {
		if (!primaryID.startsWith(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX) || isOrphanedFromServer()) {
			throw error(MessageFormat.format("{0} is not on the server and cannot be duplicated.", getBranding().getTitle()), null); //$NON-NLS-1$
		}
		SubMonitor progress = SubMonitor.convert(monitor, MessageFormat.format("Duplicating {0}", getBranding().getTitle()), 3); //$NON-NLS-1$
		checkForChanges();
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("duplicateBlueprint"); //$NON-NLS-1$
		request.getRequestData().setAttribute("blueprint", primaryID.substring(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX.length())); //$NON-NLS-1$
		if (blueprintName != null && blueprintName.length() > 0 && !blueprintName.equals(getBranding().getTitle())) {
			request.getRequestData().setAttribute("name", blueprintName); //$NON-NLS-1$
		}
		String newID;
		try {
			MaynstallActionResponse response = request.execute();
			newID = response.isError() ? null : response.getResponseData().getAttribute("blueprint"); //$NON-NLS-1$
		} catch (HttpErrorResponse e) {
			throw error("The server could not duplicate " + primaryID, e); //$NON-NLS-1$
		} catch (IOException e) {
			throw error("The server could not duplicate " + primaryID, e); //$NON-NLS-1$
		}
		if (newID == null || newID.length() == 0) {
			throw error("The server could not duplicate " + primaryID, null); //$NON-NLS-1$
		}
		progress.worked(1);
		ClientBlueprint copy = ClientBlueprintServices.getBlueprint(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX + newID,
				ClientBlueprintFreshness.SERVERREQUIRED, progress.newChild(1));
		copyPersonalRequirements(copy, blueprintName);
		try {
			ClientBlueprintServices.save(copy);
		} catch (IOException e) {
			Logger.getLogger(LazyBlueprint.class.getName()).log(Level.WARNING, "Cannot keep the profile " + copy, e); //$NON-NLS-1$
		}
		goLazy(copy);
		progress.done();
	}

	/**
	 * Puts clones of this profile's personal requirements into the copy's personal scope; the
	 * personal branding keeps its category and other fields but takes the copy's name.
	 */
	private void copyPersonalRequirements(ClientBlueprint copy, String name) throws CoreException {
		List<ClientBlueprintRequirement> personal = new ArrayList<ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL)) {
			ClientBlueprintRequirement clone = requirement.clone();
			if (clone instanceof ClientBlueprintBranding && name != null && name.length() > 0) {
				((ClientBlueprintBranding) clone).setTitle(name);
				((ClientBlueprintBranding) clone).setShortcutName(name);
			}
			personal.add(clone);
		}
		try {
			for (ClientBlueprintRequirement requirement : new ArrayList<ClientBlueprintRequirement>(
					copy.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL))) {
				for (ClientBlueprintRequirement mine : personal) {
					if (mine.compareTo(requirement) == 0) {
						copy.removeRequirement(ClientBlueprintRequirementScope.PERSONAL, requirement);
					}
				}
			}
			copy.addRequirements(ClientBlueprintRequirementScope.PERSONAL, personal);
		} catch (UnmodifiableScopeException e) {
			throw error("Cannot copy the personal requirements of " + primaryID, e); //$NON-NLS-1$
		} catch (ConflictingRequirementsException e) {
			throw error("Cannot copy the personal requirements of " + primaryID, e); //$NON-NLS-1$
		} catch (InvalidRequirementException e) {
			throw error("Cannot copy the personal requirements of " + primaryID, e); //$NON-NLS-1$
		}
	}

	/**
	 * Reads the profile from the server again and tells the listeners what changed; a profile the
	 * server no longer has becomes orphaned. With wait the sync runs on the caller's thread and
	 * failures are thrown; otherwise it runs in the background and failures are logged.
	 */
	public void syncNow(boolean wait) throws CoreException {
		if (wait) {
			sync(new NullProgressMonitor());
			return;
		}
		Job job = new Job(MessageFormat.format("Updating {0}", getBranding().getTitle())) { //$NON-NLS-1$
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					sync(monitor);
				} catch (CoreException e) {
					Logger.getLogger(LazyBlueprint.class.getName()).log(Level.WARNING, "Could not update " + primaryID, e); //$NON-NLS-1$
				}
				return Status.OK_STATUS;
			}
		};
		job.setSystem(true);
		job.setRule(new ProfileRule(primaryID));
		job.schedule();
	}

	private void sync(IProgressMonitor monitor) throws CoreException {
		checkForChanges();
		update(ClientBlueprintServices.getBlueprint(primaryID, ClientBlueprintFreshness.SERVERREQUIRED, monitor));
	}

	/**
	 * Hands the profile over to another user (e.g. from an anonymous session to the registered
	 * user): its kept client blueprint now belongs to that user and it moves to that user's
	 * profiles. The password is not needed by this client.
	 */
	public void migrateUser(int userId, String password) throws IOException {
		checkForChanges();
		ClientBlueprint cb = lookupBlueprint();
		cb.setUserID(userId);
		ClientBlueprintServices.save(cb);
		if (blueprintsMonitor.forget(this)) {
			blueprintsMonitor.fireRemoved(Collections.singletonList(this));
		}
		LazyBlueprintsMonitor.getMonitorForUser(userId).add(cb);
	}

	/**
	 * Adds a listener of this profile.
	 */
	public void addListener(ILazyBlueprintListener blueprintListener) {
		if (!listeners.contains(blueprintListener)) {
			listeners.add(blueprintListener);
		}
	}

	/**
	 * Removes a listener of this profile.
	 */
	public void removeListener(ILazyBlueprintListener blueprintListener) {
		listeners.remove(blueprintListener);
	}

	/**
	 * Returns the listeners of this profile, and those of its user's monitor that listen to
	 * profiles too.
	 */
	public Collection<ILazyBlueprintListener> getAllListeners() {
		List<ILazyBlueprintListener> all = new ArrayList<ILazyBlueprintListener>(listeners);
		all.addAll(blueprintsMonitor.getProfileListeners());
		return all;
	}

	@Override
	public String toString() {
		String title = getBranding().getTitle();
		return title != null ? title : primaryID;
	}

	/**
	 * Replaces the client blueprint by a newer one of the same profile (read from the server) and
	 * tells the listeners each requirement added, changed or removed, and then the structural
	 * change.
	 */
	void update(ClientBlueprint cb) {
		List<RequirementEvent> events;
		boolean structural;
		synchronized (this) {
			Map<ClientBlueprintRequirementScope, Map<String, RequirementState>> current = takeSnapshot(cb);
			events = diff(snapshot, current);
			structural = !events.isEmpty() || blueprint.isOrphanedFromServer() != cb.isOrphanedFromServer()
					|| !blueprint.getRepresentedIDs().equals(cb.getRepresentedIDs());
			blueprint = cb;
			snapshot = current;
		}
		fire(events);
		if (structural) {
			fireStructuralChange();
		}
	}

	/**
	 * Compares the requirements with their last seen content; changed ones are kept and told to the
	 * listeners.
	 */
	void checkForChanges() {
		List<RequirementEvent> events;
		synchronized (this) {
			Map<ClientBlueprintRequirementScope, Map<String, RequirementState>> current = takeSnapshot(blueprint);
			events = diff(snapshot, current);
			snapshot = current;
			if (!events.isEmpty()) {
				keep();
			}
		}
		fire(events);
	}

	/**
	 * Checks for in-place changes once the current UI event is over, or shortly on other threads.
	 */
	private void scheduleChangeCheck() {
		if (!changeCheckPending.compareAndSet(false, true)) {
			return;
		}
		Display display = Display.getCurrent();
		if (display != null) {
			display.asyncExec(new Runnable() {
				public void run() {
					changeCheckPending.set(false);
					checkForChanges();
				}
			});
		} else {
			changeCheckJob.schedule(100);
		}
	}

	private void setBusy(boolean busy) {
		transientContext.setBusy(busy);
		for (ILazyBlueprintListener listener : getAllListeners()) {
			listener.lazyBlueprintStateChange(this);
		}
	}

	private void fireStructuralChange() {
		for (ILazyBlueprintListener listener : getAllListeners()) {
			listener.lazyBlueprintStructuralChange(this);
		}
	}

	private void fire(List<RequirementEvent> events) {
		for (RequirementEvent event : events) {
			for (ILazyBlueprintListener listener : getAllListeners()) {
				if (event.kind == RequirementEvent.ADDED) {
					listener.lazyBlueprintRequirementAdded(this, event.scope, event.requirement);
				} else if (event.kind == RequirementEvent.CHANGED) {
					listener.lazyBlueprintRequirementChanged(this, event.scope, event.requirement);
				} else {
					listener.lazyBlueprintRequirementRemoved(this, event.scope, event.requirement);
				}
			}
		}
	}

	/**
	 * Keeps the client blueprint on this machine; a failure is logged.
	 */
	private void keep() {
		try {
			ClientBlueprintServices.save(blueprint);
		} catch (IOException e) {
			Logger.getLogger(LazyBlueprint.class.getName()).log(Level.WARNING, "Cannot keep the profile " + primaryID, e); //$NON-NLS-1$
		}
	}

	/**
	 * Records every requirement of the blueprint with its content, in the form it is kept in.
	 */
	private static Map<ClientBlueprintRequirementScope, Map<String, RequirementState>> takeSnapshot(ClientBlueprint cb) {
		Map<ClientBlueprintRequirementScope, Map<String, RequirementState>> result = new EnumMap<ClientBlueprintRequirementScope, Map<String, RequirementState>>(
				ClientBlueprintRequirementScope.class);
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			Map<String, RequirementState> states = new LinkedHashMap<String, RequirementState>();
			for (ClientBlueprintRequirement requirement : cb.getRequirementsByScope(scope)) {
				states.put(requirement.getKey(), new RequirementState(requirement, contentOf(requirement)));
			}
			result.put(scope, states);
		}
		return result;
	}

	/**
	 * Returns the requirement's fields as they would be kept, in a comparable form.
	 */
	private static String contentOf(ClientBlueprintRequirement requirement) {
		ClientBlueprint probe = new ClientBlueprint(""); //$NON-NLS-1$
		List<ClientBlueprintRequirement> one = new ArrayList<ClientBlueprintRequirement>();
		one.add(requirement.clone());
		probe.replaceRequirements(ClientBlueprintRequirementScope.PERSONAL, one);
		Map<Object, Object> sorted = new TreeMap<Object, Object>();
		sorted.putAll(probe.toProperties());
		return sorted.toString();
	}

	private static List<RequirementEvent> diff(Map<ClientBlueprintRequirementScope, Map<String, RequirementState>> before,
			Map<ClientBlueprintRequirementScope, Map<String, RequirementState>> after) {
		List<RequirementEvent> events = new ArrayList<RequirementEvent>();
		for (ClientBlueprintRequirementScope scope : ClientBlueprintRequirementScope.values()) {
			Map<String, RequirementState> old = before.get(scope);
			Map<String, RequirementState> now = after.get(scope);
			for (Map.Entry<String, RequirementState> entry : now.entrySet()) {
				RequirementState previous = old.get(entry.getKey());
				if (previous == null) {
					events.add(new RequirementEvent(RequirementEvent.ADDED, scope, entry.getValue().requirement));
				} else if (!previous.content.equals(entry.getValue().content)) {
					events.add(new RequirementEvent(RequirementEvent.CHANGED, scope, entry.getValue().requirement));
				}
			}
			for (Map.Entry<String, RequirementState> entry : old.entrySet()) {
				if (!now.containsKey(entry.getKey())) {
					events.add(new RequirementEvent(RequirementEvent.REMOVED, scope, entry.getValue().requirement));
				}
			}
		}
		return events;
	}

	/**
	 * Shows an error dialog on the UI thread, on the shell if it is still open; does nothing
	 * without a workbench or shell.
	 */
	private static void showError(final Shell shell, final String title, final String message) {
		final Display display;
		if (shell != null && !shell.isDisposed()) {
			display = shell.getDisplay();
		} else if (PlatformUI.isWorkbenchRunning()) {
			display = PlatformUI.getWorkbench().getDisplay();
		} else {
			display = null;
		}
		if (display == null || display.isDisposed()) {
			return;
		}
		display.asyncExec(new Runnable() {
			public void run() {
				Shell parent = shell != null && !shell.isDisposed() ? shell : display.getActiveShell();
				MessageDialog.openError(parent, title, message);
			}
		});
	}

	private static CoreException error(String message, Throwable cause) {
		return new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, message, cause));
	}

	/**
	 * A requirement with its content as last seen.
	 */
	private static final class RequirementState {
		final ClientBlueprintRequirement requirement;
		final String content;

		RequirementState(ClientBlueprintRequirement requirement, String content) {
			this.requirement = requirement;
			this.content = content;
		}
	}

	/**
	 * A requirement added to, changed in or removed from a scope.
	 */
	private static final class RequirementEvent {
		static final int ADDED = 0;
		static final int CHANGED = 1;
		static final int REMOVED = 2;

		final int kind;
		final ClientBlueprintRequirementScope scope;
		final ClientBlueprintRequirement requirement;

		RequirementEvent(int kind, ClientBlueprintRequirementScope scope, ClientBlueprintRequirement requirement) {
			this.kind = kind;
			this.scope = scope;
			this.requirement = requirement;
		}
	}

	/**
	 * Lets the background syncs of one profile run one after the other.
	 */
	private static final class ProfileRule implements ISchedulingRule {
		private final String id;

		ProfileRule(String id) {
			this.id = id;
		}

		public boolean contains(ISchedulingRule rule) {
			return isConflicting(rule);
		}

		public boolean isConflicting(ISchedulingRule rule) {
			return rule instanceof ProfileRule && ((ProfileRule) rule).id.equals(id);
		}
	}
}
