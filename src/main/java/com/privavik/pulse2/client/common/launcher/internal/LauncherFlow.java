package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.Map;

/**
 * One run of a launcher flow: the values its steps share and the scope its properties are read
 * in.
 */
public class LauncherFlow {

	/**
	 * The context key of the LauncherUser who signed in through the flow.
	 */
	public static final String LAUNCHER_USER = "launcherUser";

	private final Map<String, Object> context;
	private final PropertyScope propertyScope;

	/**
	 * Creates the flow over the given context, which its steps read and fill.
	 */
	public LauncherFlow(Map<String, Object> context, PropertyScope propertyScope) {
		this.context = context;
		this.propertyScope = propertyScope;
	}

	/**
	 * Returns the values the steps share.
	 */
	public Map<String, Object> getContext() {
		return context;
	}

	/**
	 * Returns the scope the flow reads its properties in.
	 */
	public PropertyScope getPropertyScope() {
		return propertyScope;
	}

	/**
	 * Returns the user who signed in through the flow, or null when nobody did.
	 */
	public LauncherUser getLauncherUser() {
		return (LauncherUser) context.get(LAUNCHER_USER);
	}
}
