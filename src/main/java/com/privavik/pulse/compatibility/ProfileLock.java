package com.privavik.pulse.compatibility;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;

/**
 * A lock on a profile's install folder, held through a file lock on the lock file
 * LOCK_FILE_NAME inside the folder. Every user of the install (this program, or a running
 * instance of the profile in another process) holds a shared lock on that file while it uses the
 * install; verifyOnlyLock checks whether an exclusive lock could be had, that is whether the
 * caller is the only user.
 * <p>
 * Within one JVM all locks on the same folder share one channel, because closing any channel on
 * a file drops every lock the JVM holds on it.
 */
public class ProfileLock {

	/** Name of the lock file inside the install folder. */
	public static final String LOCK_FILE_NAME = ".profile.lock";

	/** Pause between two attempts to take the lock, in milliseconds. */
	private static final long RETRY_DELAY = 500;

	/** The open lock files of this JVM, by canonical path. */
	private static final Map<File, LockFileHandle> HANDLES = new HashMap<File, LockFileHandle>();

	private final LockFileHandle handle;

	private boolean released = false;

	private ProfileLock(LockFileHandle handle) {
		this.handle = handle;
	}

	/**
	 * Takes a shared lock on the given install folder, trying the given number of times (at least
	 * once) while another process holds the lock exclusively.
	 */
	public static ProfileLock getProfileLock(File installFolder, int attempts) throws LockFailedException {
		if (installFolder == null || !installFolder.isDirectory()) {
			throw new LockFailedException("The install folder " + installFolder + " does not exist.");
		}
		File lockFile;
		try {
			lockFile = new File(installFolder, LOCK_FILE_NAME).getCanonicalFile();
		} catch (IOException e) {
			throw new LockFailedException("Cannot resolve the lock file in " + installFolder, e);
		}
		synchronized (HANDLES) {
			LockFileHandle handle = HANDLES.get(lockFile);
			if (handle != null) {
				// This JVM already holds the shared lock; the new holder only counts.
				handle.holders++;
				return new ProfileLock(handle);
			}
			handle = new LockFileHandle(lockFile);
			try {
				handle.open();
				int tries = Math.max(1, attempts);
				for (int i = 0; i < tries && handle.lock == null; i++) {
					if (i > 0) {
						Thread.sleep(RETRY_DELAY);
					}
					handle.lock = handle.channel.tryLock(0L, Long.MAX_VALUE, true);
				}
			} catch (IOException e) {
				handle.close();
				throw new LockFailedException("Cannot lock " + lockFile, e);
			} catch (InterruptedException e) {
				handle.close();
				Thread.currentThread().interrupt();
				throw new LockFailedException("Interrupted while locking " + lockFile, e);
			}
			if (handle.lock == null) {
				handle.close();
				throw new LockFailedException("The profile in " + installFolder + " is locked by another process.");
			}
			handle.holders = 1;
			HANDLES.put(lockFile, handle);
			return new ProfileLock(handle);
		}
	}

	/**
	 * Checks that nobody but the caller holds a lock on the folder: no other holder in this JVM and
	 * no other process holding the lock file.
	 */
	public OnlyLockResult verifyOnlyLock() {
		synchronized (HANDLES) {
			if (released) {
				return new OnlyLockResult(OnlyLockResult.Status.FAILED, handle.lockFile);
			}
			if (handle.holders > 1) {
				return new OnlyLockResult(OnlyLockResult.Status.HELD_IN_THIS_PROCESS, handle.lockFile);
			}
			try {
				// Give up the shared lock for a moment and see whether an exclusive one is granted.
				handle.lock.release();
				handle.lock = null;
				FileLock exclusive = handle.channel.tryLock(0L, Long.MAX_VALUE, false);
				OnlyLockResult.Status status;
				if (exclusive != null) {
					exclusive.release();
					status = OnlyLockResult.Status.OK;
				} else {
					status = OnlyLockResult.Status.HELD_BY_OTHER_PROCESS;
				}
				handle.lock = handle.channel.lock(0L, Long.MAX_VALUE, true);
				return new OnlyLockResult(status, handle.lockFile);
			} catch (IOException e) {
				return new OnlyLockResult(OnlyLockResult.Status.FAILED, handle.lockFile);
			}
		}
	}

	/**
	 * Gives up this lock; the lock file is unlocked and closed once its last holder in this JVM has
	 * released it. Calling it again does nothing.
	 */
	public void release() {
		synchronized (HANDLES) {
			if (released) {
				return;
			}
			released = true;
			handle.holders--;
			if (handle.holders <= 0) {
				HANDLES.remove(handle.lockFile);
				handle.close();
			}
		}
	}

	/**
	 * Returns the lock file inside the install folder.
	 */
	public File getLockFile() {
		return handle.lockFile;
	}

	/**
	 * The open lock file of one install folder and the number of its holders in this JVM.
	 */
	private static class LockFileHandle {

		final File lockFile;

		RandomAccessFile file;

		FileChannel channel;

		FileLock lock;

		int holders;

		LockFileHandle(File lockFile) {
			this.lockFile = lockFile;
		}

		void open() throws IOException {
			file = new RandomAccessFile(lockFile, "rw");
			channel = file.getChannel();
		}

		void close() {
			try {
				if (lock != null && lock.isValid()) {
					lock.release();
				}
			} catch (IOException e) {
				// the lock goes with the channel anyway
			}
			lock = null;
			try {
				if (file != null) {
					file.close();
				}
			} catch (IOException e) {
				// nothing left to release
			}
		}
	}
}
