// Stand-in for the server behind org.eclipse.maynstall (no such server can be had): does the
// server's work on the model graph of its data file, in the same JVM as the client.
package org.eclipse.maynstall.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.maynstall.client.core.MaynstallBinaryResponse;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.Constraint;
import org.eclipse.maynstall.model.core.ExecuteResult;
import org.eclipse.maynstall.model.core.SearchCriteria;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.privavik.pulse2.model.AbstractRealmBlueprint;
import com.privavik.pulse2.model.EmailVerifiedNotification;
import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.GroupAuthorizedForProfileNotification;
import com.privavik.pulse2.model.GroupUnauthorizedForProfileNotification;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.InvitationAcceptedNotification;
import com.privavik.pulse2.model.InvitationDeclinedNotification;
import com.privavik.pulse2.model.NavigationFolder;
import com.privavik.pulse2.model.NavigationFolderType;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMemberPermissions;
import com.privavik.pulse2.model.RealmCustomizedBlueprintMode;
import com.privavik.pulse2.model.RealmGroup;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.RealmMemberNotification;
import com.privavik.pulse2.model.RealmPersonalBlueprint;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;
import com.privavik.pulse2.model.UpdateSite;
import com.privavik.pulse2.model.User;
import com.privavik.pulse2.model.UserAuthorizedForProfileNotification;
import com.privavik.pulse2.model.UserEmail;
import com.privavik.pulse2.model.UserEnablement;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.UserInvitedToGroupNotification;
import com.privavik.pulse2.model.UserUnauthorizedForProfileNotification;

/**
 * The stand-in server: holds the model graph read from the data file named by system property
 * maynstall.standin.data and performs the actions and model requests of the client on it,
 * writing the graph back to the file after each change. With no readable data file every
 * request fails as a connection failure (java.net.ConnectException; wrapped in an
 * UncheckedIOException for model requests); loading is tried again on each request. The caller
 * of a request that names no user is the user of the last populateExplorerForUser.
 */
public class StandInServer {

	private static final StandInServer INSTANCE = new StandInServer();

	private static final String DATA_PROPERTY = "maynstall.standin.data";

	private ModelStore store;

	private File storeFile;

	/**
	 * The earlier reads of the current data file, replaced because another writer changed it.
	 */
	private final List<ModelStore> earlierReads = new ArrayList<ModelStore>();

	private User sessionUser;

	private Realm sessionRealm;

	/**
	 * Returns the server of this JVM.
	 */
	public static StandInServer getInstance() {
		return INSTANCE;
	}

	// ---- model requests (ModelContext) ----

	/**
	 * Copies the named sets (bean properties, e.g. "Notifications") of the server's object of the
	 * same type and id onto the given object, when that object is left from an earlier read of a
	 * data file that another writer changed since; the server's own objects are left alone.
	 */
	public synchronized void refreshSets(Object object, String... setNames) {
		Object current = store == null ? null : store.current(object);
		if (current == null || current == object || !isOfEarlierRead(object)) {
			return;
		}
		for (String name : setNames) {
			try {
				Method getter = object.getClass().getMethod("get" + name);
				object.getClass().getMethod("set" + name, getter.getReturnType()).invoke(object, getter.invoke(current));
			} catch (NoSuchMethodException e) {
				// the type has no such set
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private boolean isOfEarlierRead(Object object) {
		for (ModelStore earlier : earlierReads) {
			if (earlier.current(object) == object) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the object of the type with the id, or null if there is none.
	 */
	public synchronized Object get(Class<?> type, int id) {
		Object object = storeOrFail().get(id);
		return type.isInstance(object) ? object : null;
	}

	/**
	 * Returns a new object of the type with a fresh id, known to the server from now on.
	 */
	public synchronized <T> T create(Class<T> type) {
		ModelStore data = storeOrFail();
		try {
			return data.add(type.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create a " + type.getName(), e);
		}
	}

	/**
	 * Deletes the objects (with what belongs to them), takes in the created ones and every setter
	 * change, and writes the graph back.
	 */
	public synchronized void persist(List<Object> created, List<Object> deleted) {
		ModelStore data = storeOrFail();
		for (Object object : deleted) {
			if (object != null) {
				delete(object);
			}
		}
		try {
			data.save();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns the objects of the criteria's type whose attributes equal every constraint's value;
	 * attribute "PubliclyVisible" is read by isPubliclyVisible() or getPubliclyVisible().
	 */
	public synchronized Object[] search(SearchCriteria criteria) {
		List<Object> result = new ArrayList<Object>();
		for (Object object : storeOrFail().all(criteria.getType())) {
			boolean matches = true;
			for (Constraint constraint : criteria.getConstraints()) {
				Object value = attribute(object, constraint.getAttribute());
				matches &= value == null ? constraint.getValue() == null : value.equals(constraint.getValue());
			}
			if (matches) {
				result.add(object);
			}
		}
		return result.toArray();
	}

	/**
	 * Runs a server method: populateExplorerForUser (Realm) or sharedWithMember (RealmMember).
	 */
	public synchronized ExecuteResult execute(Class<?> type, String query, String[] args) {
		storeOrFail();
		if (type == Realm.class && "populateExplorerForUser".equals(query)) {
			return populateExplorerForUser(args[0], args.length > 1 ? args[1] : null);
		}
		if (type == RealmMember.class && "sharedWithMember".equals(query)) {
			return sharedWithMember(Integer.parseInt(args[0]));
		}
		throw new IllegalArgumentException("Unknown method " + type.getSimpleName() + "." + query);
	}

	/**
	 * Loads the user's realm and member: direct objects are the realm and the member, all objects
	 * add the realms the user may switch to and the icons of the realm's blueprints and software.
	 * A null user name means the anonymous user; a null realm id the realm the user visited last,
	 * else the first of the user's realms. A user without a member in a public realm joins it.
	 */
	private ExecuteResult populateExplorerForUser(String username, String realmId) {
		User user = username == null ? anonymousUser() : findUser(username);
		if (user == null) {
			throw new IllegalArgumentException("Unknown user " + username);
		}
		Realm realm = null;
		if (realmId != null) {
			realm = (Realm) get(Realm.class, Integer.parseInt(realmId));
			if (realm == null) {
				throw new IllegalArgumentException("Unknown realm " + realmId);
			}
		} else {
			Integer last = store.getLastRealmVisited(user.getId());
			realm = last == null ? null : (Realm) get(Realm.class, last);
			if (realm == null) {
				realm = firstRealm(user);
			}
		}
		RealmMember member = memberOf(user, realm);
		if (member == null) {
			if (!realm.isPubliclyVisible()) {
				throw new IllegalArgumentException("User " + user.getName() + " is no member of realm " + realm.getId());
			}
			member = store.add(new RealmMember());
			member.setUser(user);
			member.setRealm(realm);
			user.getRealms().add(member);
			save();
		}
		sessionUser = user;
		sessionRealm = realm;

		Set<Object> all = new LinkedHashSet<Object>();
		all.add(realm);
		all.add(member);
		for (RealmMember membership : user.getRealms()) {
			all.add(membership.getRealm());
		}
		for (Realm other : store.all(Realm.class)) {
			if (other.isPubliclyVisible()) {
				all.add(other);
			}
		}
		for (IRealmBlueprint blueprint : store.all(IRealmBlueprint.class)) {
			if (realm.equals(blueprint.getRealm()) && blueprint.getIcon() != null) {
				all.add(blueprint.getIcon());
			}
		}
		for (RealmSoftware software : store.all(RealmSoftware.class)) {
			if (realm.equals(software.getRealm()) && software.getIcon() != null) {
				all.add(software.getIcon());
			}
		}
		return new ExecuteResult(new Object[] { realm, member }, all);
	}

	/**
	 * Lists the authorizations of the blueprints shared with the member, directly or through its
	 * groups where it is no longer pending, one per blueprint, leaving out the blueprints behind
	 * the member's own profiles.
	 */
	private ExecuteResult sharedWithMember(int memberId) {
		RealmMember member = (RealmMember) get(RealmMember.class, memberId);
		if (member == null) {
			throw new IllegalArgumentException("Unknown member " + memberId);
		}
		Set<RealmCustomizedBlueprint> seen = new LinkedHashSet<RealmCustomizedBlueprint>();
		for (RealmMemberBlueprint own : member.getBlueprints()) {
			seen.add(own.getBlueprint());
		}
		List<Object> direct = new ArrayList<Object>();
		for (RealmCustomizedBlueprintAuthorizedMember authorization : member.getAuthorizedBlueprints()) {
			if (seen.add(authorization.getBlueprint())) {
				direct.add(authorization);
			}
		}
		for (RealmGroupMember membership : member.getGroupMemberships()) {
			if (!membership.isPendingAccess()) {
				for (RealmCustomizedBlueprintAuthorizedGroup authorization : membership.getGroup().getAuthorizedBlueprints()) {
					if (seen.add(authorization.getBlueprint())) {
						direct.add(authorization);
					}
				}
			}
		}
		Set<Object> all = new LinkedHashSet<Object>(direct);
		for (Object authorization : direct) {
			all.add(authorization instanceof RealmCustomizedBlueprintAuthorizedMember
					? ((RealmCustomizedBlueprintAuthorizedMember) authorization).getBlueprint()
					: ((RealmCustomizedBlueprintAuthorizedGroup) authorization).getBlueprint());
		}
		return new ExecuteResult(direct.toArray(), all);
	}

	// ---- action requests ----

	/**
	 * Performs an action request and answers it; unknown ids or actions give an
	 * HttpErrorResponse (404, 400), refused ones 403.
	 */
	public synchronized MaynstallActionResponse perform(MaynstallActionRequest request) throws HttpErrorResponse, IOException {
		ensureLoaded();
		String action = request.getAction();
		Element data = request.getRequestData();
		if ("getRealmIcons".equals(action)) {
			return getRealmIcons(data);
		}
		Element response = newResponse();
		boolean error = false;
		if ("setLastRealmVisitedForUser".equals(action)) {
			store.setLastRealmVisited(find(User.class, data, "userId").getId(), find(Realm.class, data, "realm").getId());
		} else if ("setupRealmMemberBlueprint".equals(action)) {
			response.setAttribute("blueprint", String.valueOf(setupRealmMemberBlueprint(data).getId()));
		} else if ("addRCBToMyProfiles".equals(action)) {
			response.setAttribute("blueprint", String.valueOf(addRCBToMyProfiles(data).getId()));
		} else if ("duplicateBlueprint".equals(action)) {
			response.setAttribute("blueprint", String.valueOf(duplicateBlueprint(data).getId()));
		} else if ("createFavoriteUpdateSiteForMember".equals(action)) {
			response.setAttribute("realmUpdateSiteId", String.valueOf(createFavoriteUpdateSite(data).getId()));
		} else if ("createGroup".equals(action)) {
			response.setAttribute("groupMemberId", String.valueOf(createGroup(data).getId()));
		} else if ("deleteGroup".equals(action)) {
			RealmGroup group = find(RealmGroup.class, data, "groupId");
			requirePermission(caller(data), group, RealmGroupMemberPermissions.ADMIN, null);
			delete(group);
		} else if ("deleteRealmGroupMember".equals(action)) {
			deleteRealmGroupMember(data);
		} else if ("setGroupMemberPermissions".equals(action)) {
			RealmGroupMember membership = find(RealmGroupMember.class, data, "groupMemberId");
			requirePermission(caller(data), membership.getGroup(), RealmGroupMemberPermissions.ADMIN, null);
			membership.setPermissions(permissions(data, RealmGroupMemberPermissions.class));
		} else if ("setGroupBlueprintPermissions".equals(action)) {
			RealmCustomizedBlueprintAuthorizedGroup authorization = find(RealmCustomizedBlueprintAuthorizedGroup.class, data, "authorizationId");
			requirePermission(caller(data), authorization.getGroup(), RealmGroupMemberPermissions.ADMIN, null);
			authorization.setPermissions(permissions(data, RealmCustomizedBlueprintAuthorizedGroupPermissions.class));
		} else if ("unshareRealmCustomizedBlueprint".equals(action)) {
			unshare(data);
		} else if ("shareRealmCustomizedBlueprintPublicly".equals(action)) {
			find(RealmCustomizedBlueprint.class, data, "blueprint").setMode(RealmCustomizedBlueprintMode.SHARED_PUBLIC);
		} else if ("shareRealmCustomizedBlueprint".equals(action)) {
			share(data, find(RealmCustomizedBlueprint.class, data, "blueprint"));
		} else if ("shareClientBlueprint".equals(action)) {
			share(data, clientBlueprint(data));
		} else if ("stopSharingRealmCustomizedBlueprint".equals(action)) {
			stopSharing(data, find(RealmCustomizedBlueprint.class, data, "blueprint"));
		} else if ("stopSharingClientBlueprint".equals(action)) {
			stopSharing(data, clientBlueprint(data));
		} else if ("setGroupPermissions".equals(action)) {
			groupAuthorization(find(RealmCustomizedBlueprint.class, data, "blueprint"), find(RealmGroup.class, data, "group"))
					.setPermissions(permissions(data, RealmCustomizedBlueprintAuthorizedGroupPermissions.class));
		} else if ("setMemberPermissions".equals(action)) {
			memberAuthorization(find(RealmCustomizedBlueprint.class, data, "blueprint"), find(RealmMember.class, data, "member"))
					.setPermissions(permissions(data, RealmCustomizedBlueprintAuthorizedMemberPermissions.class));
		} else if ("getSharedGroupsAndMembers".equals(action)) {
			getSharedGroupsAndMembers(find(RealmCustomizedBlueprint.class, data, "blueprint"), response);
			return new MaynstallActionResponse(response, false);
		} else if ("inviteUser".equals(action)) {
			inviteUser(data);
		} else if ("acceptGroupInvitation".equals(action)) {
			acceptGroupInvitation(data);
		} else if ("declineGroupInvitation".equals(action)) {
			declineGroupInvitation(data);
		} else if ("verifyEmail".equals(action)) {
			error = !verifyEmail(data);
		} else if ("goToSupport".equals(action)) {
			response.setAttribute("url", supportUrl());
			return new MaynstallActionResponse(response, false);
		} else if ("setDisplayName".equals(action)) {
			caller(data).setDisplayName(data.getAttribute("displayName"));
		} else if ("deleteBlueprints".equals(action)) {
			deleteBlueprints(data);
		} else {
			throw new HttpErrorResponse(400, "Unknown action " + action);
		}
		store.save();
		return new MaynstallActionResponse(response, error);
	}

	/**
	 * Answers a zip with one entry icon-&lt;id&gt;.img per requested icon id that has an image.
	 */
	private MaynstallActionResponse getRealmIcons(Element data) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (String id : data.getAttribute("icons").split(",")) {
			Object icon = id.trim().length() == 0 ? null : store.get(Integer.parseInt(id.trim()));
			if (icon instanceof RealmIcon && ((RealmIcon) icon).getImage() != null
					&& ((RealmIcon) icon).getImage().asRawBytes() != null) {
				zip.putNextEntry(new ZipEntry("icon-" + id.trim() + ".img"));
				zip.write(((RealmIcon) icon).getImage().asRawBytes());
				zip.closeEntry();
			}
		}
		zip.close();
		return new MaynstallBinaryResponse(bytes.toByteArray());
	}

	/**
	 * Makes a private profile for the caller from a catalog blueprint: a customized blueprint
	 * based on it, an empty personal blueprint and the member blueprint.
	 */
	private RealmMemberBlueprint setupRealmMemberBlueprint(Element data) throws HttpErrorResponse {
		RealmBlueprint source = find(RealmBlueprint.class, data, "blueprint");
		User user = caller(data);
		if (source.requiresFreelance()) {
			requireFreelance(user);
		}
		RealmMember member = callerMember(user, data);
		String title = data.hasAttribute("name") ? data.getAttribute("name") : source.getTitle();
		RealmCustomizedBlueprint customized = newPrivateBlueprint(member.getRealm(), title, source, source,
				source.getSpecifiedRequiredEnablements());
		RealmMemberBlueprint blueprint = newMemberBlueprint(member, customized, title);
		blueprint.setDescription(source.getDescription());
		blueprint.setCatalogID(String.valueOf(source.getId()));
		blueprint.setFavorite(true);
		return blueprint;
	}

	/**
	 * Adds a blueprint shared with the caller (directly, through a group or publicly) to the
	 * caller's profiles.
	 */
	private RealmMemberBlueprint addRCBToMyProfiles(Element data) throws HttpErrorResponse {
		RealmCustomizedBlueprint shared = find(RealmCustomizedBlueprint.class, data, "blueprint");
		User user = caller(data);
		RealmMember member = memberOf(user, shared.getRealm());
		if (member == null || !isSharedWith(shared, member)) {
			throw new HttpErrorResponse(403, "Profile " + shared.getId() + " is not shared with " + user.getName());
		}
		if (shared.requiresFreelance()) {
			requireFreelance(user);
		}
		RealmMemberBlueprint blueprint = newMemberBlueprint(member, shared, shared.getTitle());
		blueprint.setDescription(shared.getDescription());
		if (shared.getBaseBlueprint() != null) {
			blueprint.setCatalogID(String.valueOf(shared.getBaseBlueprint().getId()));
		}
		return blueprint;
	}

	/**
	 * Copies a profile of the caller with copies of its customized and personal blueprints.
	 */
	private RealmMemberBlueprint duplicateBlueprint(Element data) throws HttpErrorResponse {
		RealmMemberBlueprint original = find(RealmMemberBlueprint.class, data, "blueprint");
		RealmMember member = callerMember(caller(data), original.getRealm());
		String title = data.hasAttribute("name") ? data.getAttribute("name") : original.getTitle();
		RealmCustomizedBlueprint source = original.getBlueprint();
		RealmCustomizedBlueprint customized = newPrivateBlueprint(source.getRealm(), title, source,
				source.getBaseBlueprint(), source.getSpecifiedRequiredEnablements());
		copyContent(source, customized);
		RealmMemberBlueprint copy = newMemberBlueprint(member, customized, title);
		if (original.getPersonalBlueprint() != null) {
			copyContent(original.getPersonalBlueprint(), copy.getPersonalBlueprint());
		}
		copy.setDescription(original.getDescription());
		copy.setProgramGroupName(original.getProgramGroupName());
		copy.setWorkspaceName(original.getWorkspaceName());
		copy.setCatalogID(original.getCatalogID());
		copy.setFavorite(original.isFavorite());
		return copy;
	}

	/**
	 * Adds a named site for the URL to the favourite update sites of the caller's member, making
	 * the favourite set and the update site when missing.
	 */
	private RealmUpdateSite createFavoriteUpdateSite(Element data) throws HttpErrorResponse {
		RealmMember member = callerMember(caller(data), data);
		RealmUpdateSiteSet set = member.getFavoriteUpdateSites();
		if (set == null) {
			set = store.add(new RealmUpdateSiteSet());
			member.setFavoriteUpdateSites(set);
		}
		URI uri = parseUri(data.getAttribute("url"));
		UpdateSite updateSite = null;
		for (UpdateSite candidate : store.all(UpdateSite.class)) {
			if (uri.equals(candidate.getURI())) {
				updateSite = candidate;
			}
		}
		if (updateSite == null) {
			updateSite = store.add(new UpdateSite());
			updateSite.setURI(uri);
		}
		RealmUpdateSite site = store.add(new RealmUpdateSite());
		site.setName(data.getAttribute("name"));
		site.setUpdateSite(updateSite);
		site.setSiteSet(set);
		set.getUpdateSites().add(site);
		return site;
	}

	/**
	 * Makes a group in the realm with the caller as its one admin member.
	 */
	private RealmGroupMember createGroup(Element data) throws HttpErrorResponse {
		RealmMember member = callerMember(caller(data), data);
		RealmGroup group = store.add(new RealmGroup());
		group.setName(data.getAttribute("name"));
		group.setRealm(member.getRealm());
		RealmGroupMember membership = store.add(new RealmGroupMember());
		membership.setGroup(group);
		membership.setMember(member);
		membership.getPermissions().add(RealmGroupMemberPermissions.ADMIN);
		group.getMembers().add(membership);
		return membership;
	}

	/**
	 * Ends a group membership: the member leaves, or an admin (or a member allowed to delete
	 * members) removes it.
	 */
	private void deleteRealmGroupMember(Element data) throws HttpErrorResponse {
		RealmGroupMember membership = find(RealmGroupMember.class, data, "realmGroupMemberId");
		User user = caller(data);
		if (!user.equals(membership.getMember().getUser())) {
			requirePermission(user, membership.getGroup(), RealmGroupMemberPermissions.ADMIN, RealmGroupMemberPermissions.DELETEMEMBERS);
		}
		delete(membership);
	}

	/**
	 * Shares the blueprint with a group or a member (attribute shareWithGroup or shareWithMember,
	 * a RealmMember id), with no permissions beyond use, and notifies the grantees.
	 */
	private void share(Element data, RealmCustomizedBlueprint blueprint) throws HttpErrorResponse {
		User user = caller(data);
		if (blueprint.getMode() == null || blueprint.getMode() == RealmCustomizedBlueprintMode.PRIVATE) {
			blueprint.setMode(RealmCustomizedBlueprintMode.SHARED);
		}
		String message = "\"" + blueprint.getTitle() + "\" was shared with you by " + displayName(user) + ".";
		if (data.hasAttribute("shareWithGroup")) {
			RealmGroup group = find(RealmGroup.class, data, "shareWithGroup");
			RealmCustomizedBlueprintAuthorizedGroup authorization = findGroupAuthorization(blueprint, group);
			if (authorization == null) {
				authorization = store.add(new RealmCustomizedBlueprintAuthorizedGroup());
				authorization.setBlueprint(blueprint);
				authorization.setGroup(group);
				blueprint.getAuthorizedGroups().add(authorization);
				group.getAuthorizedBlueprints().add(authorization);
				for (RealmMember member : activeMembers(group)) {
					if (!user.equals(member.getUser())) {
						GroupAuthorizedForProfileNotification notification = new GroupAuthorizedForProfileNotification();
						notification.setAuthorizedGroup(authorization);
						notify(member, notification, "Profile shared with " + group.getName(), message);
					}
				}
			}
		} else {
			RealmMember member = find(RealmMember.class, data, "shareWithMember");
			RealmCustomizedBlueprintAuthorizedMember authorization = findMemberAuthorization(blueprint, member);
			if (authorization == null) {
				authorization = store.add(new RealmCustomizedBlueprintAuthorizedMember());
				authorization.setBlueprint(blueprint);
				authorization.setMember(member);
				blueprint.getAuthorizedMembers().add(authorization);
				member.getAuthorizedBlueprints().add(authorization);
				UserAuthorizedForProfileNotification notification = new UserAuthorizedForProfileNotification();
				notification.setAuthorizedMember(authorization);
				notify(member, notification, "Profile shared with you", message);
			}
		}
	}

	/**
	 * Stops sharing the blueprint with a group or a member (attribute unshareWithGroup or
	 * unshareWithMember) and notifies them; a blueprint shared with no one any more becomes
	 * private unless it is shared publicly.
	 */
	private void unshare(Element data) throws HttpErrorResponse {
		RealmCustomizedBlueprint blueprint = find(RealmCustomizedBlueprint.class, data, "blueprint");
		User user = caller(data);
		if (data.hasAttribute("unshareWithGroup")) {
			unshare(user, blueprint, groupAuthorization(blueprint, find(RealmGroup.class, data, "unshareWithGroup")));
		} else {
			unshare(user, blueprint, memberAuthorization(blueprint, find(RealmMember.class, data, "unshareWithMember")));
		}
		if (blueprint.getMode() == RealmCustomizedBlueprintMode.SHARED && blueprint.getAuthorizedGroups().isEmpty()
				&& blueprint.getAuthorizedMembers().isEmpty()) {
			blueprint.setMode(RealmCustomizedBlueprintMode.PRIVATE);
		}
	}

	/**
	 * Removes every authorization of the blueprint, notifying those who lose it, and makes it
	 * private.
	 */
	private void stopSharing(Element data, RealmCustomizedBlueprint blueprint) throws HttpErrorResponse {
		User user = caller(data);
		for (Object authorization : new ArrayList<Object>(blueprint.getAuthorizedGroups())) {
			unshare(user, blueprint, authorization);
		}
		for (Object authorization : new ArrayList<Object>(blueprint.getAuthorizedMembers())) {
			unshare(user, blueprint, authorization);
		}
		blueprint.setMode(RealmCustomizedBlueprintMode.PRIVATE);
	}

	private void unshare(User user, RealmCustomizedBlueprint blueprint, Object authorization) {
		String message = "\"" + blueprint.getTitle() + "\" is no longer shared with you.";
		if (authorization instanceof RealmCustomizedBlueprintAuthorizedGroup) {
			RealmGroup group = ((RealmCustomizedBlueprintAuthorizedGroup) authorization).getGroup();
			for (RealmMember member : activeMembers(group)) {
				if (!user.equals(member.getUser())) {
					notify(member, new GroupUnauthorizedForProfileNotification(), "Profile no longer shared with " + group.getName(), message);
				}
			}
		} else {
			RealmMember member = ((RealmCustomizedBlueprintAuthorizedMember) authorization).getMember();
			notify(member, new UserUnauthorizedForProfileNotification(), "Profile no longer shared with you", message);
		}
		delete(authorization);
	}

	/**
	 * Lists the groups and members the blueprint is shared with, each with its permissions.
	 */
	private void getSharedGroupsAndMembers(RealmCustomizedBlueprint blueprint, Element response) {
		for (RealmCustomizedBlueprintAuthorizedGroup authorization : blueprint.getAuthorizedGroups()) {
			Element group = MaynstallElements.createElement(response, "group");
			group.setAttribute("groupId", String.valueOf(authorization.getGroup().getId()));
			group.setAttribute("name", authorization.getGroup().getName());
			for (Object permission : authorization.getPermissions()) {
				MaynstallElements.encodeText(MaynstallElements.createElement(group, "permission"), ((Enum<?>) permission).name());
			}
		}
		for (RealmCustomizedBlueprintAuthorizedMember authorization : blueprint.getAuthorizedMembers()) {
			Element member = MaynstallElements.createElement(response, "member");
			member.setAttribute("memberId", String.valueOf(authorization.getMember().getId()));
			member.setAttribute("displayName", String.valueOf(authorization.getMember().getDisplayName()));
			for (Object permission : authorization.getPermissions()) {
				MaynstallElements.encodeText(MaynstallElements.createElement(member, "permission"), ((Enum<?>) permission).name());
			}
		}
	}

	/**
	 * Invites a member (inviteeId, a RealmMember id) into a group: a pending membership and an
	 * invitation notification.
	 */
	private void inviteUser(Element data) throws HttpErrorResponse {
		User user = caller(data);
		RealmGroup group = find(RealmGroup.class, data, "groupId");
		requirePermission(user, group, RealmGroupMemberPermissions.ADMIN, RealmGroupMemberPermissions.ADDMEMBERS);
		RealmMember invitee = find(RealmMember.class, data, "inviteeId");
		if (membership(group, invitee) != null) {
			throw new HttpErrorResponse(409, invitee.getDisplayName() + " is already in group " + group.getName());
		}
		RealmGroupMember membership = store.add(new RealmGroupMember());
		membership.setGroup(group);
		membership.setMember(invitee);
		membership.setPendingAccess(true);
		membership.getPermissions().add(RealmGroupMemberPermissions.PENDING);
		group.getMembers().add(membership);
		UserInvitedToGroupNotification notification = new UserInvitedToGroupNotification();
		notification.setGroupMembership(membership);
		notify(invitee, notification, "Invitation to group " + group.getName(),
				displayName(user) + " invited you to join the group " + group.getName() + ".");
	}

	/**
	 * Accepts the invitation of the notification: the membership becomes active with the
	 * permissions to view members and profiles, the answered invitation is deleted and the
	 * group's admins are told.
	 */
	private void acceptGroupInvitation(Element data) throws HttpErrorResponse {
		UserInvitedToGroupNotification invitation = invitation(data);
		RealmGroupMember membership = invitation.getGroupMembership();
		if (!membership.isPendingAccess()) {
			throw new HttpErrorResponse(409, "The invitation was already accepted");
		}
		membership.setPendingAccess(false);
		EnumSet<RealmGroupMemberPermissions> permissions = new EnumSet<RealmGroupMemberPermissions>(RealmGroupMemberPermissions.class);
		for (Object permission : membership.getPermissions()) {
			if (permission != RealmGroupMemberPermissions.PENDING) {
				permissions.add((RealmGroupMemberPermissions) permission);
			}
		}
		permissions.add(RealmGroupMemberPermissions.VIEWMEMBERS);
		permissions.add(RealmGroupMemberPermissions.VIEWBLUEPRINTS);
		membership.setPermissions(permissions);
		delete(invitation);
		RealmGroup group = membership.getGroup();
		for (RealmMember admin : admins(group)) {
			if (!admin.equals(membership.getMember())) {
				notify(admin, new InvitationAcceptedNotification(), "Invitation accepted",
						membership.getMember().getDisplayName() + " joined the group " + group.getName() + ".");
			}
		}
	}

	/**
	 * Declines the invitation of the notification: the pending membership (and with it the
	 * invitation) is deleted and the group's admins are told.
	 */
	private void declineGroupInvitation(Element data) throws HttpErrorResponse {
		UserInvitedToGroupNotification invitation = invitation(data);
		RealmGroupMember membership = invitation.getGroupMembership();
		if (!membership.isPendingAccess()) {
			throw new HttpErrorResponse(409, "The invitation was already accepted");
		}
		RealmGroup group = membership.getGroup();
		for (RealmMember admin : admins(group)) {
			notify(admin, new InvitationDeclinedNotification(), "Invitation declined",
					membership.getMember().getDisplayName() + " declined to join the group " + group.getName() + ".");
		}
		delete(membership);
	}

	/**
	 * Marks the user's email address as verified and tells the member; false if the user has no
	 * such address.
	 */
	private boolean verifyEmail(Element data) throws HttpErrorResponse {
		User user = find(User.class, data, "userID");
		for (UserEmail email : user.getEmails()) {
			if (email.getId() != null && email.getId().equals(data.getAttribute("email"))) {
				email.setVerified(true);
				RealmMember member = callerMember(user, data);
				notify(member, new EmailVerifiedNotification(), "Email address verified",
						"Your email address " + email.getId() + " has been verified.");
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the address of the support page of the session realm (its CUSTOM folder
	 * pulseSupportPage), or "" if it has none.
	 */
	private String supportUrl() {
		Realm realm = sessionRealm;
		for (NavigationFolder folder : store.all(NavigationFolder.class)) {
			if ((realm == null || realm.equals(folder.getRealm())) && NavigationFolderType.CUSTOM.equals(folder.getType())
					&& "pulseSupportPage".equals(folder.getCustomTypeId()) && folder.getUrl() != null) {
				return folder.getUrl();
			}
		}
		return "";
	}

	/**
	 * Deletes profiles of the caller: per &lt;blueprint rmbID removeRMB removeRCB/&gt; the member
	 * blueprint with its personal blueprint, and the customized blueprint with its authorizations.
	 */
	private void deleteBlueprints(Element data) throws HttpErrorResponse {
		User user = caller(data);
		for (Element element : MaynstallElements.findChildren(data, "blueprint")) {
			RealmMemberBlueprint blueprint = find(RealmMemberBlueprint.class, element, "rmbID");
			if (!user.equals(blueprint.getMember().getUser())) {
				throw new HttpErrorResponse(403, "Profile " + blueprint.getId() + " is not one of " + user.getName() + "'s");
			}
			RealmCustomizedBlueprint customized = blueprint.getBlueprint();
			if (Boolean.parseBoolean(element.getAttribute("removeRMB"))) {
				delete(blueprint);
			}
			if (Boolean.parseBoolean(element.getAttribute("removeRCB")) && customized != null) {
				delete(customized);
			}
		}
	}

	// ---- graph helpers ----

	/**
	 * Adds a private customized blueprint with the title, the description, audience and icon of
	 * the source, the base blueprint and a copy of the required enablements (null copies none).
	 */
	private RealmCustomizedBlueprint newPrivateBlueprint(Realm realm, String title, IRealmBlueprint source,
			RealmBlueprint base, EnumSet<UserEnablementType> requiredEnablements) {
		RealmCustomizedBlueprint customized = store.add(new RealmCustomizedBlueprint());
		customized.setRealm(realm);
		customized.setTitle(title);
		customized.setDescription(source.getDescription());
		customized.setAudience(source.getAudience());
		customized.setIcon(source.getIcon());
		customized.setBaseBlueprint(base);
		customized.setMode(RealmCustomizedBlueprintMode.PRIVATE);
		customized.setModifiedOn(new Date());
		EnumSet<UserEnablementType> enablements = new EnumSet<UserEnablementType>(UserEnablementType.class);
		if (requiredEnablements != null) {
			enablements.addAll(requiredEnablements);
		}
		customized.setSpecifiedRequiredEnablements(enablements);
		return customized;
	}

	private RealmMemberBlueprint newMemberBlueprint(RealmMember member, RealmCustomizedBlueprint customized, String title) {
		RealmPersonalBlueprint personal = store.add(new RealmPersonalBlueprint());
		personal.setRealm(member.getRealm());
		personal.setModifiedOn(new Date());
		RealmMemberBlueprint blueprint = store.add(new RealmMemberBlueprint());
		blueprint.setMember(member);
		blueprint.setRealm(member.getRealm());
		blueprint.setTitle(title);
		blueprint.setBlueprint(customized);
		blueprint.setPersonalBlueprint(personal);
		member.getBlueprints().add(blueprint);
		return blueprint;
	}

	/**
	 * Copies the required capabilities and additional update sites of one blueprint to another.
	 */
	private void copyContent(AbstractRealmBlueprint source, AbstractRealmBlueprint target) {
		Map<RealmUpdateSite, RealmUpdateSite> sites = new HashMap<RealmUpdateSite, RealmUpdateSite>();
		if (source.getAdditionalUpdateSites() != null) {
			RealmUpdateSiteSet set = store.add(new RealmUpdateSiteSet());
			set.setParentAsBlueprint(target);
			target.setAdditionalUpdateSites(set);
			for (RealmUpdateSite site : source.getAdditionalUpdateSites().getUpdateSites()) {
				RealmUpdateSite copy = store.add(new RealmUpdateSite());
				copy.setName(site.getName());
				copy.setUpdateSite(site.getUpdateSite());
				copy.setPubliclyShown(site.isPubliclyShown());
				copy.setWithRequirement(site.isWithRequirement());
				copy.setSiteSet(set);
				set.getUpdateSites().add(copy);
				sites.put(site, copy);
			}
		}
		for (RealmBlueprintRequiredCapability capability : source.getRequiredCapabilities()) {
			RealmBlueprintRequiredCapability copy = store.add(new RealmBlueprintRequiredCapability());
			copy.setBlueprint(target);
			copy.setNamespace(capability.getNamespace());
			copy.setName(capability.getName());
			copy.setRelatedSoftware(capability.getRelatedSoftware());
			copy.setMaster(capability.getMaster());
			RealmUpdateSite site = capability.getUpdateSite();
			copy.setUpdateSite(sites.containsKey(site) ? sites.get(site) : site);
			target.getRequiredCapabilities().add(copy);
		}
	}

	/**
	 * Deletes the object with what belongs to it: a group's memberships and authorizations, a
	 * customized blueprint's authorizations and the profiles on it, a blueprint's capabilities and
	 * site set, a profile's personal blueprint, and the notifications about anything deleted.
	 */
	private void delete(Object object) {
		Set<Object> deleted = new LinkedHashSet<Object>();
		collect(object, deleted);
		boolean more = true;
		while (more) {
			more = false;
			for (RealmMemberNotification notification : store.all(RealmMemberNotification.class)) {
				Object subject = null;
				if (notification instanceof UserInvitedToGroupNotification) {
					subject = ((UserInvitedToGroupNotification) notification).getGroupMembership();
				} else if (notification instanceof GroupAuthorizedForProfileNotification) {
					subject = ((GroupAuthorizedForProfileNotification) notification).getAuthorizedGroup();
				} else if (notification instanceof UserAuthorizedForProfileNotification) {
					subject = ((UserAuthorizedForProfileNotification) notification).getAuthorizedMember();
				}
				if (subject != null && deleted.contains(subject) && deleted.add(notification)) {
					more = true;
				}
			}
		}
		store.remove(deleted);
	}

	private void collect(Object object, Set<Object> deleted) {
		if (object == null || !deleted.add(object)) {
			return;
		}
		if (object instanceof RealmGroup) {
			collectAll(((RealmGroup) object).getMembers(), deleted);
			collectAll(((RealmGroup) object).getAuthorizedBlueprints(), deleted);
		}
		if (object instanceof RealmCustomizedBlueprint) {
			RealmCustomizedBlueprint customized = (RealmCustomizedBlueprint) object;
			collectAll(customized.getAuthorizedGroups(), deleted);
			collectAll(customized.getAuthorizedMembers(), deleted);
			for (RealmMemberBlueprint blueprint : store.all(RealmMemberBlueprint.class)) {
				if (customized.equals(blueprint.getBlueprint())) {
					collect(blueprint, deleted);
				}
			}
		}
		if (object instanceof AbstractRealmBlueprint) {
			collectAll(((AbstractRealmBlueprint) object).getRequiredCapabilities(), deleted);
			collect(((AbstractRealmBlueprint) object).getAdditionalUpdateSites(), deleted);
		}
		if (object instanceof RealmUpdateSiteSet) {
			collectAll(((RealmUpdateSiteSet) object).getUpdateSites(), deleted);
		}
		if (object instanceof RealmMemberBlueprint) {
			collect(((RealmMemberBlueprint) object).getPersonalBlueprint(), deleted);
		}
	}

	private void collectAll(Collection<?> objects, Set<Object> deleted) {
		for (Object object : new ArrayList<Object>(objects)) {
			collect(object, deleted);
		}
	}

	private void notify(RealmMember member, RealmMemberNotification notification, String title, String message) {
		store.add(notification);
		notification.setMember(member);
		notification.setNotifiedAt(new Date());
		notification.setDisplayedTitle(title);
		notification.setDisplayedMessage(message);
		member.getNotifications().add(notification);
	}

	private boolean isSharedWith(RealmCustomizedBlueprint blueprint, RealmMember member) {
		if (blueprint.getMode() == RealmCustomizedBlueprintMode.SHARED_PUBLIC || findMemberAuthorization(blueprint, member) != null) {
			return true;
		}
		for (RealmCustomizedBlueprintAuthorizedGroup authorization : blueprint.getAuthorizedGroups()) {
			if (activeMembers(authorization.getGroup()).contains(member)) {
				return true;
			}
		}
		return false;
	}

	private RealmCustomizedBlueprintAuthorizedGroup findGroupAuthorization(RealmCustomizedBlueprint blueprint, RealmGroup group) {
		for (RealmCustomizedBlueprintAuthorizedGroup authorization : blueprint.getAuthorizedGroups()) {
			if (group.equals(authorization.getGroup())) {
				return authorization;
			}
		}
		return null;
	}

	private RealmCustomizedBlueprintAuthorizedMember findMemberAuthorization(RealmCustomizedBlueprint blueprint, RealmMember member) {
		for (RealmCustomizedBlueprintAuthorizedMember authorization : blueprint.getAuthorizedMembers()) {
			if (member.equals(authorization.getMember())) {
				return authorization;
			}
		}
		return null;
	}

	private RealmCustomizedBlueprintAuthorizedGroup groupAuthorization(RealmCustomizedBlueprint blueprint, RealmGroup group) throws HttpErrorResponse {
		RealmCustomizedBlueprintAuthorizedGroup authorization = findGroupAuthorization(blueprint, group);
		if (authorization == null) {
			throw new HttpErrorResponse(404, "Profile " + blueprint.getId() + " is not shared with group " + group.getId());
		}
		return authorization;
	}

	private RealmCustomizedBlueprintAuthorizedMember memberAuthorization(RealmCustomizedBlueprint blueprint, RealmMember member) throws HttpErrorResponse {
		RealmCustomizedBlueprintAuthorizedMember authorization = findMemberAuthorization(blueprint, member);
		if (authorization == null) {
			throw new HttpErrorResponse(404, "Profile " + blueprint.getId() + " is not shared with member " + member.getId());
		}
		return authorization;
	}

	private RealmGroupMember membership(RealmGroup group, RealmMember member) {
		for (RealmGroupMember membership : group.getMembers()) {
			if (member.equals(membership.getMember())) {
				return membership;
			}
		}
		return null;
	}

	private List<RealmMember> activeMembers(RealmGroup group) {
		List<RealmMember> members = new ArrayList<RealmMember>();
		for (RealmGroupMember membership : group.getMembers()) {
			if (!membership.isPendingAccess()) {
				members.add(membership.getMember());
			}
		}
		return members;
	}

	private List<RealmMember> admins(RealmGroup group) {
		List<RealmMember> admins = new ArrayList<RealmMember>();
		for (RealmGroupMember membership : group.getMembers()) {
			if (!membership.isPendingAccess() && membership.getPermissions().contains(RealmGroupMemberPermissions.ADMIN)) {
				admins.add(membership.getMember());
			}
		}
		return admins;
	}

	/**
	 * Refuses unless the user is an active member of the group with one of the permissions.
	 */
	private void requirePermission(User user, RealmGroup group, RealmGroupMemberPermissions permission,
			RealmGroupMemberPermissions other) throws HttpErrorResponse {
		RealmMember member = memberOf(user, group.getRealm());
		RealmGroupMember membership = member == null ? null : membership(group, member);
		if (membership == null || membership.isPendingAccess() || !(membership.getPermissions().contains(permission)
				|| (other != null && membership.getPermissions().contains(other)))) {
			throw new HttpErrorResponse(403, user.getName() + " may not do this in group " + group.getName());
		}
	}

	/**
	 * Refuses unless the user holds a FREELANCE enablement that has not expired.
	 */
	private void requireFreelance(User user) throws HttpErrorResponse {
		for (UserEnablement enablement : user.getEnablements()) {
			if (UserEnablementType.FREELANCE.equals(enablement.getType())
					&& (enablement.getExpiresOn() == null || enablement.getExpiresOn().after(new Date()))) {
				return;
			}
		}
		throw new HttpErrorResponse(403, user.getName() + " has no Freelance access");
	}

	private UserInvitedToGroupNotification invitation(Element data) throws HttpErrorResponse {
		UserInvitedToGroupNotification invitation = find(UserInvitedToGroupNotification.class, data, "notificationId");
		if (!caller(data).equals(invitation.getMember().getUser())) {
			throw new HttpErrorResponse(403, "The invitation is not for this user");
		}
		return invitation;
	}

	/**
	 * Returns the customized blueprint behind a client blueprint id ("rmb-N" or "rcb-N").
	 */
	private RealmCustomizedBlueprint clientBlueprint(Element data) throws HttpErrorResponse {
		String id = data.getAttribute("blueprint");
		try {
			if (id.startsWith("rmb-")) {
				return lookUp(RealmMemberBlueprint.class, Integer.parseInt(id.substring(4))).getBlueprint();
			}
			if (id.startsWith("rcb-")) {
				return lookUp(RealmCustomizedBlueprint.class, Integer.parseInt(id.substring(4)));
			}
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new HttpErrorResponse(400, "Bad profile id " + id);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private EnumSet permissions(Element data, Class enumType) throws HttpErrorResponse {
		EnumSet set = new EnumSet(enumType);
		try {
			for (Element permission : MaynstallElements.findChildren(data, "permission")) {
				set.add(Enum.valueOf(enumType, MaynstallElements.extractText(permission).trim()));
			}
		} catch (IllegalArgumentException e) {
			throw new HttpErrorResponse(400, "Bad permission: " + e.getMessage());
		}
		return set;
	}

	/**
	 * Returns the caller: the user of attribute userId (or userID), else the session's user,
	 * else the user named by the client environment, else the anonymous user.
	 */
	private User caller(Element data) throws HttpErrorResponse {
		if (data.hasAttribute("userId")) {
			return find(User.class, data, "userId");
		}
		if (data.hasAttribute("userID")) {
			return find(User.class, data, "userID");
		}
		if (sessionUser != null) {
			return sessionUser;
		}
		String name = (String) MaynstallActionServices.getInstance().getEnvironment().get("user.name");
		User user = name == null ? anonymousUser() : findUser(name);
		if (user == null) {
			throw new HttpErrorResponse(403, "No user");
		}
		return user;
	}

	private RealmMember callerMember(User user, Element data) throws HttpErrorResponse {
		Realm realm = data.hasAttribute("realm") ? find(Realm.class, data, "realm") : sessionRealm;
		return callerMember(user, realm);
	}

	private RealmMember callerMember(User user, Realm realm) throws HttpErrorResponse {
		RealmMember member = realm == null ? null : memberOf(user, realm);
		if (member == null) {
			throw new HttpErrorResponse(403, user.getName() + " is no member of the realm");
		}
		return member;
	}

	private RealmMember memberOf(User user, Realm realm) {
		for (RealmMember member : user.getRealms()) {
			if (realm.equals(member.getRealm())) {
				return member;
			}
		}
		return null;
	}

	private User findUser(String name) {
		for (User user : store.all(User.class)) {
			if (name.equals(user.getName())) {
				return user;
			}
		}
		return null;
	}

	private User anonymousUser() {
		for (User user : store.all(User.class)) {
			if (user.isAnonymous()) {
				return user;
			}
		}
		return null;
	}

	private Realm firstRealm(User user) {
		for (RealmMember member : user.getRealms()) {
			if (member.getRealm().getNavigationRoot() != null) {
				return member.getRealm();
			}
		}
		for (Realm realm : store.all(Realm.class)) {
			if (realm.isPubliclyVisible() && realm.getNavigationRoot() != null) {
				return realm;
			}
		}
		throw new IllegalArgumentException("No realm for user " + user.getName());
	}

	private static String displayName(User user) {
		return user.getDisplayName() != null ? user.getDisplayName() : user.getName();
	}

	private <T> T find(Class<T> type, Element data, String attribute) throws HttpErrorResponse {
		try {
			return lookUp(type, Integer.parseInt(data.getAttribute(attribute).trim()));
		} catch (NumberFormatException e) {
			throw new HttpErrorResponse(400, "Bad or missing attribute " + attribute);
		}
	}

	private <T> T lookUp(Class<T> type, int id) throws HttpErrorResponse {
		Object object = store.get(id);
		if (!type.isInstance(object)) {
			throw new HttpErrorResponse(404, "No " + type.getSimpleName() + " " + id);
		}
		return type.cast(object);
	}

	private static URI parseUri(String text) throws HttpErrorResponse {
		try {
			return new URI(text);
		} catch (URISyntaxException e) {
			int colon = text.indexOf(':');
			try {
				return colon > 1 ? new URI(text.substring(0, colon), text.substring(colon + 1), null) : new File(text).toURI();
			} catch (URISyntaxException e2) {
				throw new HttpErrorResponse(400, "Bad URL " + text);
			}
		}
	}

	private static Object attribute(Object object, String attribute) {
		for (String prefix : new String[] { "is", "get" }) {
			try {
				Method getter = object.getClass().getMethod(prefix + attribute);
				return getter.invoke(object);
			} catch (NoSuchMethodException e) {
				// try the next prefix
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("No attribute " + attribute + " on " + object.getClass().getSimpleName());
	}

	private static Element newResponse() {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element response = document.createElement("response");
			document.appendChild(response);
			return response;
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- data file ----

	private void save() {
		try {
			store.save();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private ModelStore storeOrFail() {
		try {
			return ensureLoaded();
		} catch (ConnectException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Loads the data file named by maynstall.standin.data unless it is loaded already and no other
	 * writer (another user's program) changed it since; a file that is unset or unreadable is a
	 * connection failure. A reload of the same file keeps the session's user and realm.
	 */
	private ModelStore ensureLoaded() throws ConnectException {
		String path = System.getProperty(DATA_PROPERTY);
		File file = path == null ? null : new File(path).getAbsoluteFile();
		boolean sameFile = store != null && file != null && file.equals(storeFile);
		if (sameFile && !store.isChangedOnDisk()) {
			return store;
		}
		if (file == null) {
			throw new ConnectException("Cannot reach the server: system property " + DATA_PROPERTY + " is not set");
		}
		try {
			ModelStore loaded = ModelStore.load(file);
			if (sameFile) {
				earlierReads.add(store);
			} else {
				earlierReads.clear();
			}
			sessionUser = sameFile && sessionUser != null ? (User) loaded.current(sessionUser) : null;
			sessionRealm = sameFile && sessionRealm != null ? (Realm) loaded.current(sessionRealm) : null;
			store = loaded;
			storeFile = file;
		} catch (IOException e) {
			store = null;
			storeFile = null;
			ConnectException failure = new ConnectException("Cannot reach the server: " + e.getMessage());
			failure.initCause(e);
			throw failure;
		}
		return store;
	}
}
