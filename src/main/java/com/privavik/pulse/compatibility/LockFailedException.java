package com.privavik.pulse.compatibility;

/**
 * Thrown when the lock on a profile's install folder cannot be taken.
 */
public class LockFailedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with the given message.
	 */
	public LockFailedException(String message) {
		super(message);
	}

	/**
	 * Creates the exception with the given message and cause.
	 */
	public LockFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
