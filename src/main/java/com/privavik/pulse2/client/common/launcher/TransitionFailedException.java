package com.privavik.pulse2.client.common.launcher;

/**
 * Thrown when a launcher flow cannot move on to its next state.
 */
public class TransitionFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the reason shown to the user.
	 */
	public TransitionFailedException(String message) {
		super(message);
	}

	/**
	 * Creates the exception with the reason shown to the user and its cause.
	 */
	public TransitionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
