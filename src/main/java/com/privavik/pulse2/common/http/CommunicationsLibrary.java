package com.privavik.pulse2.common.http;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Checks whether a site can be reached: a "file" URI when the file is readable, an "http" or
 * "https" URI when the server answers a HEAD request without an error code.
 */
public class CommunicationsLibrary {

	private static final String PLUGIN_ID = "com.privavik.pulse2.tools.explorer.ui";

	/** Connect and read timeout of a check, in milliseconds. */
	private static final int TIMEOUT = 10000;

	CommunicationsLibrary() {
	}

	/**
	 * Returns an OK status when the site at the given URI can be reached, else an error status
	 * telling why not.
	 */
	public IStatus checkPulseSiteAccessible(URI uri) {
		if (uri == null || uri.getScheme() == null) {
			return error("No site address given: " + uri, null);
		}
		String scheme = uri.getScheme().toLowerCase();
		if ("file".equals(scheme)) {
			File file = new File(uri);
			if (file.canRead()) {
				return Status.OK_STATUS;
			}
			return error("Cannot read " + file, null);
		}
		if (!"http".equals(scheme) && !"https".equals(scheme)) {
			return error("Unsupported site address: " + uri, null);
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) uri.toURL().openConnection();
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			int code = connection.getResponseCode();
			if (code >= 400) {
				return error("The site " + uri + " answered " + code, null);
			}
			return Status.OK_STATUS;
		} catch (IOException | IllegalArgumentException e) {
			return error("Cannot reach " + uri, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static IStatus error(String message, Throwable cause) {
		return new Status(IStatus.ERROR, PLUGIN_ID, message, cause);
	}
}
