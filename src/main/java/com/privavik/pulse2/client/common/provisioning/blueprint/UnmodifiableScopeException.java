package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Thrown when a requirement is added to or removed from a scope the client may not change.
 */
public class UnmodifiableScopeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public UnmodifiableScopeException(String message) {
		super(message);
	}
}
