package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Thrown when a requirement is incomplete or cannot be added.
 */
public class InvalidRequirementException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public InvalidRequirementException(String message) {
		super(message);
	}
}
