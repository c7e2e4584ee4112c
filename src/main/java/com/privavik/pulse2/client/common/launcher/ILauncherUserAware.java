package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;

/**
 * A step that must know the user who signed in through the launcher flow.
 */
public interface ILauncherUserAware {

	/**
	 * Hands over the user signed in through the flow; null when nobody signed in through it.
	 */
	public void setLauncherUser(LauncherUser user);
}
