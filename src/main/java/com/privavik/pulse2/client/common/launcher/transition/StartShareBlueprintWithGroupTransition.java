package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.ILauncherUserAware;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Starts sharing a profile with a group: checks that a registered user shares, then runs the
 * step's operation, which leads to the choice of the profile.
 */
public class StartShareBlueprintWithGroupTransition {

	private final InitialState from;
	private final BackgroundableOperation operation;
	private ClientUser user;

	/**
	 * Creates the transition from the flow's first state through the operation.
	 */
	public StartShareBlueprintWithGroupTransition(InitialState from, BackgroundableOperation operation) {
		this.from = from;
		this.operation = operation;
	}

	/**
	 * Sets the user who shares.
	 */
	public void setUser(ClientUser user) {
		this.user = user;
	}

	/**
	 * Runs the operation and returns the state it leads to. Fails when no user is set or the user
	 * is not registered (offline or anonymous), or when the operation fails.
	 */
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		if (user == null || user.isPlaceholder() || user.isAnonymous()) {
			throw new TransitionFailedException("Sharing a profile with a group requires registration or login.");
		}
		if (operation instanceof ILauncherUserAware) {
			((ILauncherUserAware) operation).setLauncherUser(from.getFlow().getLauncherUser());
		}
		return operation.execute(monitor);
	}
}
