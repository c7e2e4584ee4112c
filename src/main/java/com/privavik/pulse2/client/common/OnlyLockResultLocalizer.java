package com.privavik.pulse2.client.common;

import com.privavik.pulse.compatibility.OnlyLockResult;

/**
 * Turns the result of a profile lock check into a sentence for the user.
 */
public class OnlyLockResultLocalizer {

	private OnlyLockResultLocalizer() {
	}

	/**
	 * Returns a sentence saying who else uses the profile.
	 */
	public static String localize(OnlyLockResult result) {
		if (result == null) {
			return "The profile could not be checked for other users.";
		}
		switch (result.getStatus()) {
		case OK:
			return "No other process is using this profile.";
		case HELD_IN_THIS_PROCESS:
			return "This profile is in use by a running instance or another operation.";
		case HELD_BY_OTHER_PROCESS:
			return "Another process is using this profile.";
		default:
			return "The profile's lock file " + result.getLockFile() + " could not be checked.";
		}
	}
}
