package com.privavik.pulse2.client.common.launcher.model;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.state.InitialState;
import com.privavik.pulse2.model.properties.RealmScope;

import java.io.IOException;
import java.util.Map;

/**
 * Starts launcher flows.
 */
public class LauncherFlowFactory {

	private LauncherFlowFactory() {
	}

	/**
	 * Starts a flow over the context (which its steps read and fill) in the realm's scope and
	 * returns its first state. The IOException is part of the contract for flows whose context
	 * must be read first; this flow reads nothing.
	 */
	public static InitialState initialize(Map<String, Object> context, RealmScope scope) throws IOException {
		return new InitialState(new LauncherFlow(context, scope));
	}
}
