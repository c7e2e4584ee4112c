package com.privavik.pulse2.common.ui;

import java.util.Locale;

/**
 * Rules for user ids: a user is found by the complete e-mail address he registered with.
 */
public class UserIDServices {

	private UserIDServices() {
	}

	/**
	 * Returns the id in the form it is searched and compared in: without surrounding blanks and in
	 * lower case; null gives "".
	 */
	public static String normalizeUserID(String userID) {
		if (userID == null) {
			return ""; //$NON-NLS-1$
		}
		return userID.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Tells whether two ids name the same user.
	 */
	public static boolean sameUserID(String userID, String otherUserID) {
		return normalizeUserID(userID).equals(normalizeUserID(otherUserID));
	}
}
