package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One realm of a client user: his member id there and the groups he belongs to (pending
 * invitations included).
 */
public class ClientRealm {

	private final ClientUser user;

	private final int realmID;

	private final String realmName;

	private final int memberID;

	private final List<ClientGroup> groups = new ArrayList<ClientGroup>();

	ClientRealm(ClientUser user, RealmMember member) {
		this.user = user;
		this.realmID = member.getRealm().getId();
		this.realmName = member.getRealm().getName();
		this.memberID = member.getId();
		if (member.getGroupMemberships() != null) {
			for (RealmGroupMember membership : member.getGroupMemberships()) {
				if (membership.getGroup() != null) {
					groups.add(new ClientGroup(this, membership));
				}
			}
		}
	}

	/**
	 * Reads the groups again from the user's member in this realm, keeping (and updating) the
	 * group objects that still exist.
	 */
	void update(RealmMember member) {
		List<ClientGroup> updated = new ArrayList<ClientGroup>();
		if (member.getGroupMemberships() != null) {
			for (RealmGroupMember membership : member.getGroupMemberships()) {
				if (membership.getGroup() != null) {
					ClientGroup group = null;
					for (ClientGroup existing : groups) {
						if (existing.getGroupID() == membership.getGroup().getId()) {
							group = existing;
						}
					}
					if (group == null) {
						group = new ClientGroup(this, membership);
					} else {
						group.update(membership);
					}
					updated.add(group);
				}
			}
		}
		groups.clear();
		groups.addAll(updated);
	}

	/**
	 * Returns the user the realm belongs to.
	 */
	public ClientUser getUser() {
		return user;
	}

	/**
	 * Returns the realm's id.
	 */
	public int getRealmID() {
		return realmID;
	}

	/**
	 * Returns the realm's name.
	 */
	public String getRealmName() {
		return realmName;
	}

	/**
	 * Returns the id of the user's member (RealmMember) in this realm.
	 */
	public int getMemberID() {
		return memberID;
	}

	/**
	 * Returns the groups the user belongs to in this realm.
	 */
	public Collection<ClientGroup> getGroups() {
		return Collections.unmodifiableList(groups);
	}
}
