// Part of the small stand-in for the Eclipse 3.5 provisional p2 API, which no registry serves:
// a plain implementation that the metadata reader creates.
package org.eclipse.equinox.internal.provisional.p2.metadata;

import java.net.URI;

/**
 * A plain copyright notice.
 */
public class Copyright implements ICopyright {

	private final URI location;
	private final String body;

	/**
	 * Creates the text; the location may be null.
	 */
	public Copyright(URI location, String body) {
		this.location = location;
		this.body = body;
	}

	public String getBody() {
		return body;
	}

	public URI getLocation() {
		return location;
	}
}
