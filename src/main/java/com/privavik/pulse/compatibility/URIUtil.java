package com.privavik.pulse.compatibility;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Conversions between URIs, URLs and strings that may hold characters a URI must escape (such as
 * spaces typed by a user).
 */
public class URIUtil {

	private URIUtil() {
	}

	/**
	 * Returns the URI for the given string; characters that are not legal in a URI are escaped, so
	 * "file:/C:/My Sites/site" gives "file:/C:/My%20Sites/site".
	 */
	public static URI fromString(String url) throws URISyntaxException {
		if (url == null) {
			throw new URISyntaxException("null", "No URI given");
		}
		try {
			return new URI(url);
		} catch (URISyntaxException e) {
			// fall through and escape the illegal characters
		}
		String scheme = null;
		String rest = url;
		int colon = url.indexOf(':');
		// A single letter before the colon is a Windows drive, not a scheme.
		if (colon > 1 && url.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			scheme = url.substring(0, colon);
			rest = url.substring(colon + 1);
		}
		String fragment = null;
		int hash = rest.indexOf('#');
		if (hash >= 0) {
			fragment = rest.substring(hash + 1);
			rest = rest.substring(0, hash);
		}
		return new URI(scheme, rest, fragment);
	}

	/**
	 * Returns the URI for the given URL, escaping characters that the URL holds unescaped.
	 */
	public static URI toURI(URL u) throws URISyntaxException {
		try {
			return u.toURI();
		} catch (URISyntaxException e) {
			return fromString(u.toExternalForm());
		}
	}

	/**
	 * Returns the URI as a string with its escaped characters decoded, so
	 * "http://host/My%20Site" gives "http://host/My Site".
	 */
	public static String toUnencodedString(URI uri) {
		StringBuilder result = new StringBuilder();
		if (uri.getScheme() != null) {
			result.append(uri.getScheme()).append(':');
		}
		result.append(uri.getSchemeSpecificPart());
		if (uri.getFragment() != null) {
			result.append('#').append(uri.getFragment());
		}
		return result.toString();
	}
}
