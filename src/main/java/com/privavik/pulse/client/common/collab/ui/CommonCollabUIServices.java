package com.privavik.pulse.client.common.collab.ui;

import com.privavik.pulse.client.common.collab.ui.actions.IRunLazyBlueprintAction;
import com.privavik.pulse.client.common.collab.ui.dialogs.SearchResultUser;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.UserIDServices;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMemberPermissions;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.User;
import com.privavik.pulse2.model.UserEmail;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.maynstall.model.core.ModelContext;

/**
 * The collaboration state of the session: the current user (as a ClientUser read from the
 * server's data), the active realm, the listeners told when the user changes or is read again,
 * and the handlers the explorer registers for running a profile and for switching users.
 */
public class CommonCollabUIServices {

	private static final String PRIVATE_LABEL_KEY = "com.privavik.pulse.common.running.privatelabel"; //$NON-NLS-1$

	private static final CommonCollabUIServices instance = new CommonCollabUIServices();

	private final Set<IUserChangedListener> userChangedListeners = new CopyOnWriteArraySet<IUserChangedListener>();

	private final Set<IUserRefreshedListener> userRefreshedListeners = new CopyOnWriteArraySet<IUserRefreshedListener>();

	/**
	 * The current user's id (a User id); -1 until set.
	 */
	private volatile int userID = -1;

	/**
	 * The id of the realm the explorer shows; -1 until set.
	 */
	private volatile int activeRealmID = -1;

	private volatile ClientUser user;

	private IRunLazyBlueprintAction runLazyBlueprintAction;

	private IChangeUserHandler changeUserHandler;

	private CommonCollabUIServices() {
	}

	/**
	 * Returns the session's services.
	 */
	public static CommonCollabUIServices getInstance() {
		return instance;
	}

	/**
	 * Returns the current user, or null before one is set.
	 */
	public ClientUser getUser() {
		return user;
	}

	/**
	 * Returns the current user's id (a User id), or -1 before one is set.
	 */
	public int getUserID() {
		return userID;
	}

	/**
	 * Sets the current user by id and reads him from the server. When he cannot be read, the user
	 * becomes an offline placeholder with that id.
	 */
	public void setUserID(int id) {
		userID = id;
		try {
			refreshCurrentUser();
		} catch (RuntimeException e) {
			Logger.getLogger(getClass().getName()).log(Level.WARNING, "Could not read user " + id, e); //$NON-NLS-1$
			user = ClientUser.createPlaceholder(id, null);
		}
	}

	/**
	 * Returns the id of the realm the explorer shows, or -1 before one is set.
	 */
	public int getRealmID() {
		return activeRealmID;
	}

	/**
	 * Sets the id of the realm the explorer shows.
	 */
	public void setActiveRealmID(int id) {
		activeRealmID = id;
	}

	/**
	 * Returns the property scope of the active realm; the system scope before a realm is set.
	 */
	public PropertyScope getRealmScope() {
		if (activeRealmID < 0) {
			return new SystemOverrideScope();
		}
		return new RealmScope(activeRealmID);
	}

	/**
	 * Reads the current user again from the server's data (his member in the active realm, with
	 * his realms, groups, group members and shared profiles) and tells the user-refreshed
	 * listeners. Does nothing before a user is set. A server failure is thrown.
	 */
	public void refreshCurrentUser() {
		int id = userID;
		if (id < 0) {
			return;
		}
		ModelContext context = ModelContext.createModelContext();
		User serverUser = (User) context.get(User.class, id);
		if (serverUser == null) {
			throw new IllegalStateException("No user with id " + id); //$NON-NLS-1$
		}
		RealmMember member = getMember(serverUser, activeRealmID);
		if (member == null) {
			throw new IllegalStateException("The user " + id + " is a member of no realm"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		ClientUser current = user;
		if (current != null && !current.isPlaceholder() && current.getID() == id) {
			// the same user: views keep showing the same user, realm and group objects
			current.update(member);
		} else {
			user = new ClientUser(member);
		}
		for (IUserRefreshedListener listener : userRefreshedListeners) {
			listener.userRefreshed();
		}
	}

	/**
	 * Returns the user's member in the realm; any of his members when he has none there.
	 */
	private static RealmMember getMember(User serverUser, int realmID) {
		RealmMember result = null;
		for (RealmMember member : serverUser.getRealms()) {
			if (member.getRealm() != null && member.getRealm().getId() == realmID) {
				return member;
			}
			if (result == null) {
				result = member;
			}
		}
		return result;
	}

	/**
	 * Switches the session to the user with the given id and user name through the registered
	 * change-user handler, which reloads the session and tells the user-changed listeners.
	 * Without a handler the user is set here and the listeners are told.
	 */
	public void changeUser(int id, String username, SubMonitor subMonitor) {
		IChangeUserHandler handler = changeUserHandler;
		if (handler != null) {
			handler.changeUser(id, username, subMonitor);
			return;
		}
		setUserID(id);
		for (IUserChangedListener listener : userChangedListeners) {
			listener.userChanged(id);
		}
	}

	/**
	 * Sets the handler that switches the session to another user.
	 */
	public void setChangeUserHandler(IChangeUserHandler handler) {
		this.changeUserHandler = handler;
	}

	/**
	 * Sets the action that installs and runs a profile.
	 */
	public void setRunLazyBlueprintAction(IRunLazyBlueprintAction action) {
		this.runLazyBlueprintAction = action;
	}

	/**
	 * Returns the action that installs and runs a profile, or null before one is set.
	 */
	public IRunLazyBlueprintAction getRunLazyBlueprintAction() {
		return runLazyBlueprintAction;
	}

	/**
	 * Returns the monitor of the current user's profiles.
	 */
	public LazyBlueprintsMonitor getBlueprintsMonitor() {
		return LazyBlueprintsMonitor.getMonitorForUser(userID);
	}

	/**
	 * Tells whether the product runs under a private label (the system property
	 * com.privavik.pulse.common.running.privatelabel, default false).
	 */
	public boolean runningPrivateLabel() {
		return PropertyServices.getBooleanProperty(PRIVATE_LABEL_KEY, new SystemOverrideScope(), false);
	}

	/**
	 * Returns, as a decimal string, how many owners the shared profile (realm customized
	 * blueprint) with the given id has: its members with OWNER and its groups with EVERYONE_OWNER
	 * or GROUPADMIN_OWNER; "0" for an unknown profile.
	 */
	public String countRealmCustomizedOwners(int sharedBlueprintId) {
		ModelContext context = ModelContext.createModelContext();
		Object found = context.get(RealmCustomizedBlueprint.class, sharedBlueprintId);
		if (!(found instanceof RealmCustomizedBlueprint)) {
			return "0"; //$NON-NLS-1$
		}
		RealmCustomizedBlueprint blueprint = (RealmCustomizedBlueprint) found;
		int owners = 0;
		for (RealmCustomizedBlueprintAuthorizedMember member : blueprint.getAuthorizedMembers()) {
			if (member.getPermissions().contains(RealmCustomizedBlueprintAuthorizedMemberPermissions.OWNER)) {
				owners++;
			}
		}
		for (RealmCustomizedBlueprintAuthorizedGroup group : blueprint.getAuthorizedGroups()) {
			if (group.getPermissions().contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER)
					|| group.getPermissions().contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER)) {
				owners++;
			}
		}
		return String.valueOf(owners);
	}

	/**
	 * Searches the registered members of the realm by e-mail address: with exact true the search
	 * text must be a whole address, otherwise a part of one. Returns null when nobody is found.
	 */
	public SearchResultUser[] searchUser(int realmID, String searchText, boolean exact) {
		String text = UserIDServices.normalizeUserID(searchText);
		if (text.length() == 0) {
			return null;
		}
		ModelContext context = ModelContext.createModelContext();
		Object[] members = context.search(context.createSearchCriteria(RealmMember.class));
		List<SearchResultUser> results = new ArrayList<SearchResultUser>();
		for (Object found : members) {
			RealmMember member = (RealmMember) found;
			User memberUser = member.getUser();
			if (member.getRealm() == null || member.getRealm().getId() != realmID || memberUser == null
					|| memberUser.isAnonymous()) {
				continue;
			}
			for (UserEmail email : memberUser.getEmails()) {
				String address = UserIDServices.normalizeUserID(email.getId());
				if (exact ? address.equals(text) : address.contains(text)) {
					results.add(new SearchResultUser(member.getId(), member.getDisplayName(), email.getId()));
					break;
				}
			}
		}
		if (results.isEmpty()) {
			return null;
		}
		return results.toArray(new SearchResultUser[results.size()]);
	}

	/**
	 * Adds a listener told when the session switches to another user.
	 */
	public void addUserChangedListener(IUserChangedListener listener) {
		userChangedListeners.add(listener);
	}

	/**
	 * Removes a user-changed listener.
	 */
	public void removeUserChangedListener(IUserChangedListener listener) {
		userChangedListeners.remove(listener);
	}

	/**
	 * Returns the user-changed listeners (a read-only view that may be iterated while listeners
	 * come and go).
	 */
	public Set<IUserChangedListener> getUserChangedListeners() {
		return Collections.unmodifiableSet(userChangedListeners);
	}

	/**
	 * Adds a listener told when the current user has been read again.
	 */
	public void addUserRefreshedListener(IUserRefreshedListener listener) {
		userRefreshedListeners.add(listener);
	}

	/**
	 * Removes a user-refreshed listener.
	 */
	public void removeUserRefreshedListener(IUserRefreshedListener listener) {
		userRefreshedListeners.remove(listener);
	}
}
