package com.privavik.pulse2.client.common.exec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Keeps the archives that stay open for a whole session and closes them when the JVM ends.
 */
public class CommonExecActivator {

	private static final List<ZipFile> zipFiles = new ArrayList<ZipFile>();

	private static Thread cleanup;

	private CommonExecActivator() {
	}

	/**
	 * Closes the archive when the JVM ends; null is ignored.
	 */
	public static synchronized void addZipFileForCleanup(ZipFile zipFile) {
		if (zipFile == null) {
			return;
		}
		zipFiles.add(zipFile);
		if (cleanup == null) {
			cleanup = new Thread("Close session archives") {
				@Override
				public void run() {
					closeZipFiles();
				}
			};
			Runtime.getRuntime().addShutdownHook(cleanup);
		}
	}

	private static synchronized void closeZipFiles() {
		for (ZipFile zipFile : zipFiles) {
			try {
				zipFile.close();
			} catch (IOException e) {
				// closed anyway when the process ends
			}
		}
		zipFiles.clear();
	}
}
