package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmGroup;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A group as seen by one of its members (the client user): its members, the blueprints shared with
 * it, and the user's own membership and permissions in it.
 */
public class ClientGroup {

	private final ClientRealm realm;

	private final int groupID;

	private String groupName;

	private int memberID;

	private boolean pendingAccess;

	private final Set<RealmGroupMemberPermissions> permissions;

	private final List<ClientGroupMember> members = new ArrayList<ClientGroupMember>();

	private final List<ClientGroupBlueprint> blueprints = new ArrayList<ClientGroupBlueprint>();

	ClientGroup(ClientRealm realm, RealmGroupMember ownMembership) {
		RealmGroup group = ownMembership.getGroup();
		this.realm = realm;
		this.groupID = group.getId();
		this.groupName = group.getName();
		this.memberID = ownMembership.getId();
		this.pendingAccess = ownMembership.isPendingAccess();
		this.permissions = ClientGroupMember.toSet(ownMembership);
		if (group.getMembers() != null) {
			for (RealmGroupMember membership : group.getMembers()) {
				members.add(new ClientGroupMember(this, membership));
			}
		}
		if (group.getAuthorizedBlueprints() != null) {
			for (RealmCustomizedBlueprintAuthorizedGroup authorization : group.getAuthorizedBlueprints()) {
				if (authorization.getBlueprint() != null) {
					blueprints.add(new ClientGroupBlueprint(this, authorization));
				}
			}
		}
	}

	/**
	 * Reads the group again from the user's own membership in it: its name, the user's
	 * permissions, its members and its shared blueprints.
	 */
	void update(RealmGroupMember ownMembership) {
		RealmGroup group = ownMembership.getGroup();
		this.groupName = group.getName();
		this.memberID = ownMembership.getId();
		this.pendingAccess = ownMembership.isPendingAccess();
		permissions.clear();
		permissions.addAll(ClientGroupMember.toSet(ownMembership));
		List<ClientGroupMember> newMembers = new ArrayList<ClientGroupMember>();
		if (group.getMembers() != null) {
			for (RealmGroupMember membership : group.getMembers()) {
				newMembers.add(new ClientGroupMember(this, membership));
			}
		}
		List<ClientGroupBlueprint> newBlueprints = new ArrayList<ClientGroupBlueprint>();
		if (group.getAuthorizedBlueprints() != null) {
			for (RealmCustomizedBlueprintAuthorizedGroup authorization : group.getAuthorizedBlueprints()) {
				if (authorization.getBlueprint() != null) {
					newBlueprints.add(new ClientGroupBlueprint(this, authorization));
				}
			}
		}
		members.clear();
		members.addAll(newMembers);
		blueprints.clear();
		blueprints.addAll(newBlueprints);
	}

	/**
	 * Returns the realm the group belongs to.
	 */
	public ClientRealm getRealm() {
		return realm;
	}

	/**
	 * Returns the group's id (its RealmGroup id).
	 */
	public int getGroupID() {
		return groupID;
	}

	/**
	 * Returns the group's name.
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * Returns the id of the user's own membership (RealmGroupMember) in the group.
	 */
	public int getMemberID() {
		return memberID;
	}

	/**
	 * Returns whether the user has been invited but has not accepted yet.
	 */
	public boolean isPendingAccess() {
		return pendingAccess;
	}

	/**
	 * Returns the user's own permissions in the group; PENDING while the invitation is pending.
	 */
	public Set<RealmGroupMemberPermissions> getPermissions() {
		return Collections.unmodifiableSet(permissions);
	}

	/**
	 * Returns the group's members, pending ones and the user included.
	 */
	public Collection<ClientGroupMember> getMembers() {
		return Collections.unmodifiableList(members);
	}

	/**
	 * Returns the blueprints shared with the group (ClientGroupBlueprint elements).
	 */
	public Collection<ClientGroupBlueprint> getBlueprints() {
		return Collections.unmodifiableList(blueprints);
	}

	@Override
	public String toString() {
		return groupName;
	}

	static Set<RealmGroupMemberPermissions> noPermissions() {
		return EnumSet.noneOf(RealmGroupMemberPermissions.class);
	}
}
