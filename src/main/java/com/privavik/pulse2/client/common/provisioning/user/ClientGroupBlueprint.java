package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroupPermissions;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A blueprint shared with a client group, with what the group may do with it.
 */
public class ClientGroupBlueprint {

	private final ClientGroup group;

	private final int authorizationId;

	private final int sharedBlueprintId;

	private final String title;

	private final Set<RealmCustomizedBlueprintAuthorizedGroupPermissions> permissions = EnumSet
			.noneOf(RealmCustomizedBlueprintAuthorizedGroupPermissions.class);

	ClientGroupBlueprint(ClientGroup group, RealmCustomizedBlueprintAuthorizedGroup authorization) {
		this.group = group;
		this.authorizationId = authorization.getId();
		this.sharedBlueprintId = authorization.getBlueprint().getId();
		this.title = authorization.getBlueprint().getTitle();
		if (authorization.getPermissions() != null) {
			for (RealmCustomizedBlueprintAuthorizedGroupPermissions permission : authorization.getPermissions()) {
				permissions.add(permission);
			}
		}
	}

	/**
	 * Returns the group the blueprint is shared with.
	 */
	public ClientGroup getGroup() {
		return group;
	}

	/**
	 * Returns the id of the share (its RealmCustomizedBlueprintAuthorizedGroup id).
	 */
	public int getAuthorizationId() {
		return authorizationId;
	}

	/**
	 * Returns the id of the shared blueprint (its RealmCustomizedBlueprint id).
	 */
	public int getSharedBlueprintId() {
		return sharedBlueprintId;
	}

	/**
	 * Returns the shared blueprint's title.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Returns what the group may do with the blueprint.
	 */
	public Set<RealmCustomizedBlueprintAuthorizedGroupPermissions> getPermissions() {
		return Collections.unmodifiableSet(permissions);
	}

	@Override
	public String toString() {
		return title;
	}
}
