package com.privavik.pulse.compatibility;

import java.io.File;

/**
 * The outcome of ProfileLock.verifyOnlyLock: whether the caller is the only holder of a profile's
 * lock and, if not, who else holds it.
 */
public class OnlyLockResult {

	/**
	 * Who holds the lock besides the caller.
	 */
	public enum Status {
		/** Nobody else holds the lock. */
		OK,
		/** Another lock on the same profile is held inside this program. */
		HELD_IN_THIS_PROCESS,
		/** Another process (such as a running instance of the profile) holds the lock. */
		HELD_BY_OTHER_PROCESS,
		/** The lock file could not be checked. */
		FAILED
	}

	private final Status status;

	private final File lockFile;

	/**
	 * Creates the result for the given lock file.
	 */
	public OnlyLockResult(Status status, File lockFile) {
		this.status = status;
		this.lockFile = lockFile;
	}

	/**
	 * Returns true when the caller is the only holder of the lock.
	 */
	public boolean isOK() {
		return status == Status.OK;
	}

	/**
	 * Returns who else holds the lock.
	 */
	public Status getStatus() {
		return status;
	}

	/**
	 * Returns the lock file that was checked.
	 */
	public File getLockFile() {
		return lockFile;
	}
}
