// Stand-in for the client library's MaynstallBinaryResponse (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.client.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A response whose body is a raw byte stream instead of response data.
 */
public class MaynstallBinaryResponse extends MaynstallActionResponse {

	private final byte[] content;

	/**
	 * Creates a binary response holding the given bytes.
	 */
	public MaynstallBinaryResponse(byte[] content) {
		super(null, false);
		this.content = content;
	}

	/**
	 * Returns a new stream over the response bytes.
	 */
	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}
}
