package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.StartShareBlueprintWithGroupTransition;

/**
 * The state a launcher flow starts in.
 */
public class InitialState extends State {

	private final LauncherFlow flow;

	/**
	 * Creates the first state of the flow.
	 */
	public InitialState(LauncherFlow flow) {
		super(null, null);
		this.flow = flow;
	}

	/**
	 * Returns the flow this state starts.
	 */
	public LauncherFlow getFlow() {
		return flow;
	}

	/**
	 * Returns the transition that starts sharing a profile with a group by running the given
	 * operation.
	 */
	public StartShareBlueprintWithGroupTransition viaStartShareWithGroup(BackgroundableOperation operation) {
		return new StartShareBlueprintWithGroupTransition(this, operation);
	}
}
