package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Thrown when a requirement clashes with one the scope already holds.
 */
public class ConflictingRequirementsException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public ConflictingRequirementsException(String message) {
		super(message);
	}
}
