package com.privavik.pulse2.model;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.maynstall.model.provider.common.proxy.ModelObjectMeta;

/**
 * A user's membership in one realm: the user as the explorer sees him, with his blueprints,
 * notifications and favourite update sites.
 */
public class RealmMember implements IModelProxy {

	private int id;
	private User user;
	private Realm realm;
	private RealmMember parentMember;
	private Set<RealmMemberBlueprint> blueprints = new LinkedHashSet<RealmMemberBlueprint>();
	private Set<RealmMemberNotification> notifications = new LinkedHashSet<RealmMemberNotification>();
	private RealmUpdateSiteSet favoriteUpdateSites;
	private Set<RealmCustomizedBlueprintAuthorizedMember> authorizedBlueprints = new LinkedHashSet<RealmCustomizedBlueprintAuthorizedMember>();
	private Set<RealmGroupMember> groupMemberships = new LinkedHashSet<RealmGroupMember>();

	/**
	 * Creates an empty instance; the server fills it through the setters.
	 */
	public RealmMember() {
	}

	/**
	 * Returns the member's id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Sets the member's id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the user behind this membership.
	 */
	public User getUser() {
		return user;
	}

	/**
	 * Sets the user behind this membership.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Returns the realm of this membership.
	 */
	public Realm getRealm() {
		return realm;
	}

	/**
	 * Sets the realm of this membership.
	 */
	public void setRealm(Realm realm) {
		this.realm = realm;
	}

	/**
	 * Returns the parent member whose notifications this member also sees, or null.
	 */
	public RealmMember getParentMember() {
		return parentMember;
	}

	/**
	 * Sets the parent member whose notifications this member also sees, or null.
	 */
	public void setParentMember(RealmMember parentMember) {
		this.parentMember = parentMember;
	}

	/**
	 * Returns the member's blueprints (My Profiles).
	 */
	public Set<RealmMemberBlueprint> getBlueprints() {
		return blueprints;
	}

	/**
	 * Sets the member's blueprints (My Profiles).
	 */
	public void setBlueprints(Set<RealmMemberBlueprint> blueprints) {
		this.blueprints = blueprints;
	}

	/**
	 * Returns the member's own notifications.
	 */
	public Set<RealmMemberNotification> getNotifications() {
		return notifications;
	}

	/**
	 * Sets the member's own notifications.
	 */
	public void setNotifications(Set<RealmMemberNotification> notifications) {
		this.notifications = notifications;
	}

	/**
	 * Returns the member's favourite update sites, or null when he has none yet.
	 */
	public RealmUpdateSiteSet getFavoriteUpdateSites() {
		return favoriteUpdateSites;
	}

	/**
	 * Sets the member's favourite update sites, or null when he has none yet.
	 */
	public void setFavoriteUpdateSites(RealmUpdateSiteSet favoriteUpdateSites) {
		this.favoriteUpdateSites = favoriteUpdateSites;
	}

	/**
	 * Returns the authorizations of blueprints shared with this member.
	 */
	public Set<RealmCustomizedBlueprintAuthorizedMember> getAuthorizedBlueprints() {
		return authorizedBlueprints;
	}

	/**
	 * Sets the authorizations of blueprints shared with this member.
	 */
	public void setAuthorizedBlueprints(Set<RealmCustomizedBlueprintAuthorizedMember> authorizedBlueprints) {
		this.authorizedBlueprints = authorizedBlueprints;
	}

	/**
	 * Returns the member's memberships in the realm's groups (pending ones included).
	 */
	public Set<RealmGroupMember> getGroupMemberships() {
		return groupMemberships;
	}

	/**
	 * Sets the member's memberships in the realm's groups.
	 */
	public void setGroupMemberships(Set<RealmGroupMember> groupMemberships) {
		this.groupMemberships = groupMemberships;
	}

	/**
	 * Returns the meta data of this member as the server hands it out: the context that serves it.
	 */
	public ModelObjectMeta $MAYNSTALL_getModelObjectMeta() {
		return new ModelObjectMeta();
	}

	/**
	 * Returns the display name of the member's user.
	 */
	public String getDisplayName() {
		return user == null ? null : user.getDisplayName();
	}

	/**
	 * Returns the member's own notifications followed by those of each parent member up the chain,
	 * in a new set.
	 */
	public Set<RealmMemberNotification> getAllNotifications() {
		Set<RealmMemberNotification> all = new LinkedHashSet<RealmMemberNotification>(notifications);
		if (parentMember != null) {
			all.addAll(parentMember.getAllNotifications());
		}
		return all;
	}

	/**
	 * Returns those of all notifications that have not been read yet, in a new set.
	 */
	public Set<RealmMemberNotification> getUnreadNotifications() {
		Set<RealmMemberNotification> unread = new LinkedHashSet<RealmMemberNotification>();
		for (RealmMemberNotification notification : getAllNotifications()) {
			if (!notification.hasBeenRead()) {
				unread.add(notification);
			}
		}
		return unread;
	}

	/**
	 * Returns the URIs of the member's favourite update sites in a new set; empty when he has no
	 * favourites.
	 */
	public Set<URI> getFavoriteUpdateSiteURIs() {
		Set<URI> uris = new LinkedHashSet<URI>();
		if (favoriteUpdateSites != null) {
			for (RealmUpdateSite site : favoriteUpdateSites.getUpdateSites()) {
				uris.add(site.getUpdateSite().getURI());
			}
		}
		return uris;
	}

	/**
	 * Two RealmMember objects are equal when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		return obj instanceof RealmMember && id == ((RealmMember) obj).getId();
	}

	@Override
	public int hashCode() {
		return id;
	}
}
