package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.ShareBlueprintWithGroupTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientGroup;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * The step in which the user picks which of the offered profiles to share with a group.
 */
public class SelectBlueprintToShareState extends State {

	private final LauncherFlow flow;
	private final ClientGroup group;
	private final List<ClientBlueprint> blueprints;
	private ClientUser user;

	/**
	 * Creates the step offering the given profiles of the user for sharing with the group.
	 */
	public SelectBlueprintToShareState(LauncherFlow flow, ClientUser user, ClientGroup group,
			Set<ClientBlueprint> existing) {
		super(null, null);
		this.flow = flow;
		this.user = user;
		this.group = group;
		this.blueprints = new ArrayList<ClientBlueprint>(existing);
		Collections.sort(blueprints, new Comparator<ClientBlueprint>() {
			public int compare(ClientBlueprint a, ClientBlueprint b) {
				return String.valueOf(a.getBranding().getTitle()).compareToIgnoreCase(
						String.valueOf(b.getBranding().getTitle()));
			}
		});
	}

	/**
	 * Returns the flow this step belongs to.
	 */
	public LauncherFlow getFlow() {
		return flow;
	}

	/**
	 * Returns the group to share with.
	 */
	public ClientGroup getGroup() {
		return group;
	}

	/**
	 * Returns the offered profiles, by title.
	 */
	public List<ClientBlueprint> getBlueprints() {
		return Collections.unmodifiableList(blueprints);
	}

	/**
	 * Returns the user who shares.
	 */
	public ClientUser getUser() {
		return user;
	}

	/**
	 * Sets the user who shares, e.g. after the flow changed the explorer's user.
	 */
	public void setUser(ClientUser user) {
		this.user = user;
	}

	/**
	 * Returns the transition that shares the chosen profile with the group.
	 */
	public ShareBlueprintWithGroupTransition viaShareBlueprint(ClientBlueprint blueprint) {
		return new ShareBlueprintWithGroupTransition(this, blueprint);
	}
}
