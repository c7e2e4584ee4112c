package com.privavik.pulse2.model.util;

import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.RealmBlueprintPermissions;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMemberPermissions;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberBlueprint;

/**
 * Works out what a member may do with a member blueprint. OWNER always comes with EDIT.
 */
public class PermissionsService {

	private PermissionsService() {
	}

	/**
	 * Returns the member's permissions on the personal part of the member blueprint: OWNER and EDIT
	 * when the member blueprint is his own, none otherwise. Returns null when the blueprint or the
	 * member is null. The third argument is not used.
	 */
	public static EnumSet<RealmBlueprintPermissions> getPersonalPermissions(RealmMemberBlueprint blueprint,
			RealmMember currentUser, Object context) {
		if (blueprint == null || currentUser == null) {
			return null;
		}
		EnumSet<RealmBlueprintPermissions> result = new EnumSet<RealmBlueprintPermissions>(RealmBlueprintPermissions.class);
		if (currentUser.equals(blueprint.getMember())) {
			result.add(RealmBlueprintPermissions.OWNER);
			result.add(RealmBlueprintPermissions.EDIT);
		}
		return result;
	}

	/**
	 * Returns the member's permissions on the shared (customized) blueprint of the member blueprint,
	 * from its authorizations: his own member authorization, the EVERYONE_ permissions of each group
	 * he is an active member of, and the GROUPADMIN_ permissions of each group he administers. The
	 * member whose member blueprint it is made the shared blueprint, so he owns it.
	 * Returns null when the blueprint, its customized blueprint or the member is null. The third
	 * argument is not used.
	 */
	public static EnumSet<RealmBlueprintPermissions> getSharedPermissions(RealmMemberBlueprint rmb,
			RealmMember currentUser, Object context) {
		if (rmb == null || rmb.getBlueprint() == null || currentUser == null) {
			return null;
		}
		RealmCustomizedBlueprint rcb = rmb.getBlueprint();
		boolean owner = currentUser.equals(rmb.getMember());
		boolean edit = false;

		for (RealmCustomizedBlueprintAuthorizedMember authorization : rcb.getAuthorizedMembers()) {
			if (currentUser.equals(authorization.getMember())) {
				EnumSet<RealmCustomizedBlueprintAuthorizedMemberPermissions> permissions = authorization.getPermissions();
				owner |= permissions.contains(RealmCustomizedBlueprintAuthorizedMemberPermissions.OWNER);
				edit |= permissions.contains(RealmCustomizedBlueprintAuthorizedMemberPermissions.EDIT);
			}
		}

		for (RealmCustomizedBlueprintAuthorizedGroup authorization : rcb.getAuthorizedGroups()) {
			if (authorization.getGroup() == null) {
				continue;
			}
			for (RealmGroupMember membership : authorization.getGroup().getMembers()) {
				if (membership.isPendingAccess() || !currentUser.equals(membership.getMember())) {
					continue;
				}
				EnumSet<RealmCustomizedBlueprintAuthorizedGroupPermissions> permissions = authorization.getPermissions();
				owner |= permissions.contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_OWNER);
				edit |= permissions.contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.EVERYONE_EDIT);
				if (membership.getPermissions().contains(RealmGroupMemberPermissions.ADMIN)) {
					owner |= permissions.contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_OWNER);
					edit |= permissions.contains(RealmCustomizedBlueprintAuthorizedGroupPermissions.GROUPADMIN_EDIT);
				}
			}
		}

		EnumSet<RealmBlueprintPermissions> result = new EnumSet<RealmBlueprintPermissions>(RealmBlueprintPermissions.class);
		if (owner) {
			result.add(RealmBlueprintPermissions.OWNER);
		}
		if (owner || edit) {
			result.add(RealmBlueprintPermissions.EDIT);
		}
		return result;
	}
}
