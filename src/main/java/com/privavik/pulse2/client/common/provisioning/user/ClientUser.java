package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The signed-in user as the client shows him: his realms with the groups he belongs to in each,
 * their members, shared blueprints and his permissions. It is a snapshot of the server's model,
 * built from the user's member in the current realm; update(RealmMember) reads it again in place.
 */
public class ClientUser {

	private final int id;

	private String displayName;

	private boolean anonymous;

	private final boolean placeholder;

	private final List<ClientRealm> realms = new ArrayList<ClientRealm>();

	/**
	 * Builds the user of the given realm member, with every realm the user is a member of.
	 */
	public ClientUser(RealmMember member) {
		User user = member.getUser();
		this.id = user == null ? 0 : user.getId();
		this.displayName = member.getDisplayName();
		this.anonymous = user == null || user.isAnonymous();
		this.placeholder = false;
		for (RealmMember realmMember : withOtherRealms(member)) {
			if (realmMember.getRealm() != null) {
				realms.add(new ClientRealm(this, realmMember));
			}
		}
	}

	/**
	 * Reads the same user again from his realm member, keeping (and updating) the realm and group
	 * objects that still exist, so that views showing them see the new data.
	 */
	public void update(RealmMember member) {
		User user = member.getUser();
		this.displayName = member.getDisplayName();
		this.anonymous = user == null || user.isAnonymous();
		List<ClientRealm> updated = new ArrayList<ClientRealm>();
		for (RealmMember realmMember : withOtherRealms(member)) {
			if (realmMember.getRealm() != null) {
				ClientRealm realm = getRealmByID(realmMember.getRealm().getId());
				if (realm == null) {
					realm = new ClientRealm(this, realmMember);
				} else {
					realm.update(realmMember);
				}
				updated.add(realm);
			}
		}
		realms.clear();
		realms.addAll(updated);
	}

	/**
	 * Returns the member followed by the user's members in his other realms.
	 */
	private static List<RealmMember> withOtherRealms(RealmMember member) {
		User user = member.getUser();
		List<RealmMember> members = new ArrayList<RealmMember>();
		members.add(member);
		if (user != null && user.getRealms() != null) {
			for (RealmMember other : user.getRealms()) {
				if (!members.contains(other)) {
					members.add(other);
				}
			}
		}
		return members;
	}

	private ClientUser(int id, String displayName) {
		this.id = id;
		this.displayName = displayName;
		this.anonymous = true;
		this.placeholder = true;
	}

	/**
	 * Returns a stand-in user for when nobody is signed in (such as while the server cannot be
	 * reached): anonymous, in no realm.
	 */
	public static ClientUser createPlaceholder(int id, String displayName) {
		return new ClientUser(id, displayName);
	}

	/**
	 * Returns the user's id (the User id).
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the user's display name, or null.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns whether the user is not registered.
	 */
	public boolean isAnonymous() {
		return anonymous;
	}

	/**
	 * Returns whether this is a stand-in for a user who is not signed in.
	 */
	public boolean isPlaceholder() {
		return placeholder;
	}

	/**
	 * Returns the realms the user is a member of, the current realm first.
	 */
	public Collection<ClientRealm> getRealms() {
		return Collections.unmodifiableList(realms);
	}

	/**
	 * Returns the user's realm with the given id, or null when he is no member of it.
	 */
	public ClientRealm getRealmByID(int realmID) {
		for (ClientRealm realm : realms) {
			if (realm.getRealmID() == realmID) {
				return realm;
			}
		}
		return null;
	}

	/**
	 * Returns the group in which the user's membership (RealmGroupMember) has the given id, or
	 * null.
	 */
	public ClientGroup findGroupByMemberID(int memberID) {
		for (ClientRealm realm : realms) {
			for (ClientGroup group : realm.getGroups()) {
				if (group.getMemberID() == memberID) {
					return group;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the group with the given id (RealmGroup id) among the user's groups, or null.
	 */
	public ClientGroup findGroupByGroupID(int groupID) {
		for (ClientRealm realm : realms) {
			for (ClientGroup group : realm.getGroups()) {
				if (group.getGroupID() == groupID) {
					return group;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return displayName == null ? String.valueOf(id) : displayName;
	}
}
