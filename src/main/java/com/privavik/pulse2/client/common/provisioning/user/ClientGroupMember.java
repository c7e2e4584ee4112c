package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.User;
import com.privavik.pulse2.model.UserEmail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * One member of a client group: who he is and his permissions in the group.
 */
public class ClientGroupMember {

	private final ClientGroup group;

	private final int groupMembershipId;

	private final int memberId;

	private final int userId;

	private final String displayName;

	private final boolean pendingAccess;

	private final List<String> emails = new ArrayList<String>();

	private final Set<RealmGroupMemberPermissions> permissions;

	ClientGroupMember(ClientGroup group, RealmGroupMember membership) {
		this.group = group;
		this.groupMembershipId = membership.getId();
		this.pendingAccess = membership.isPendingAccess();
		this.permissions = toSet(membership);
		RealmMember member = membership.getMember();
		User user = member == null ? null : member.getUser();
		this.memberId = member == null ? 0 : member.getId();
		this.userId = user == null ? 0 : user.getId();
		this.displayName = member == null ? null : member.getDisplayName();
		if (user != null && user.getEmails() != null) {
			for (UserEmail email : user.getEmails()) {
				emails.add(email.getId());
			}
		}
	}

	/**
	 * Returns the group.
	 */
	public ClientGroup getGroup() {
		return group;
	}

	/**
	 * Returns the id of the membership (its RealmGroupMember id).
	 */
	public int getGroupMembershipId() {
		return groupMembershipId;
	}

	/**
	 * Returns the id of the member (RealmMember id).
	 */
	public int getMemberId() {
		return memberId;
	}

	/**
	 * Returns the id of the member's user (User id).
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * Returns the member's display name.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * Returns whether the member has been invited but has not accepted yet.
	 */
	public boolean isPendingAccess() {
		return pendingAccess;
	}

	/**
	 * Returns the member's email addresses.
	 */
	public Collection<String> getEmails() {
		return Collections.unmodifiableList(emails);
	}

	/**
	 * Returns the member's permissions in the group; PENDING while his invitation is pending.
	 */
	public Set<RealmGroupMemberPermissions> getPermissions() {
		return Collections.unmodifiableSet(permissions);
	}

	@Override
	public String toString() {
		return displayName;
	}

	/**
	 * Copies a membership's permissions, adding PENDING to those of a pending membership.
	 */
	static Set<RealmGroupMemberPermissions> toSet(RealmGroupMember membership) {
		Set<RealmGroupMemberPermissions> result = ClientGroup.noPermissions();
		if (membership.getPermissions() != null) {
			for (RealmGroupMemberPermissions permission : membership.getPermissions()) {
				result.add(permission);
			}
		}
		if (membership.isPendingAccess()) {
			result.add(RealmGroupMemberPermissions.PENDING);
		}
		return result;
	}
}
