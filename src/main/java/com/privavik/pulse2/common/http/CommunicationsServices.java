package com.privavik.pulse2.common.http;

/**
 * Entry to the library this client uses for its own network checks.
 */
public class CommunicationsServices {

	private static final CommunicationsLibrary LIBRARY = new CommunicationsLibrary();

	private CommunicationsServices() {
	}

	/**
	 * Returns the communications library in use.
	 */
	public static CommunicationsLibrary getActiveLibrary() {
		return LIBRARY;
	}
}
