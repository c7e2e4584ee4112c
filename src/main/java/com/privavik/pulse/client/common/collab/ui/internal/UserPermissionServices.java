package com.privavik.pulse.client.common.collab.ui.internal;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;
import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.RealmBlueprintPermissions;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.util.PermissionsService;

import org.eclipse.maynstall.model.core.ModelContext;

/**
 * What a user may do with a profile. A profile that is not shared belongs to its user alone, who
 * owns it. For a shared profile the user's permissions on its shared (customized) blueprint count,
 * as the model's PermissionsService works them out from the profile's member and group
 * authorizations.
 */
public class UserPermissionServices {

	private static final String MEMBER_BLUEPRINT_PREFIX = "rmb-"; //$NON-NLS-1$

	private UserPermissionServices() {
	}

	/**
	 * Tells whether the user owns the profile, so that deleting it may delete it for everyone.
	 */
	public static boolean isOwnerOfBlueprint(ClientUser user, LazyBlueprint blueprint) {
		return hasPermission(user, blueprint, RealmBlueprintPermissions.OWNER);
	}

	/**
	 * Tells whether the user may change whom the profile is shared with: only its owners may.
	 */
	public static boolean canChangeCollaborativeUsers(ClientUser user, LazyBlueprint lazyBlueprint) {
		return hasPermission(user, lazyBlueprint, RealmBlueprintPermissions.OWNER);
	}

	private static boolean hasPermission(ClientUser user, LazyBlueprint blueprint, RealmBlueprintPermissions permission) {
		if (user == null || blueprint == null || user.isPlaceholder()) {
			return false;
		}
		if (!blueprint.isShared()) {
			return true;
		}
		EnumSet<RealmBlueprintPermissions> permissions = getSharedPermissions(user, blueprint);
		return permissions != null && permissions.contains(permission);
	}

	/**
	 * Returns the user's permissions on the shared blueprint behind the profile's member blueprint
	 * ("rmb-" id), or null when the profile has none, the server does not know it or it is not the
	 * user's.
	 */
	private static EnumSet<RealmBlueprintPermissions> getSharedPermissions(ClientUser user, LazyBlueprint blueprint) {
		int memberBlueprintId = -1;
		for (String id : blueprint.getRepresentedIDs()) {
			if (id.startsWith(MEMBER_BLUEPRINT_PREFIX)) {
				try {
					memberBlueprintId = Integer.parseInt(id.substring(MEMBER_BLUEPRINT_PREFIX.length()));
				} catch (NumberFormatException e) {
					// not a server id
				}
			}
		}
		if (memberBlueprintId < 0) {
			return null;
		}
		ModelContext context = ModelContext.createModelContext();
		Object found = context.get(RealmMemberBlueprint.class, memberBlueprintId);
		if (!(found instanceof RealmMemberBlueprint)) {
			return null;
		}
		RealmMemberBlueprint memberBlueprint = (RealmMemberBlueprint) found;
		// a profile in My Profiles is the user's own member blueprint
		RealmMember member = memberBlueprint.getMember();
		if (member == null || member.getUser() == null || member.getUser().getId() != user.getID()) {
			return null;
		}
		return PermissionsService.getSharedPermissions(memberBlueprint, member, null);
	}
}
