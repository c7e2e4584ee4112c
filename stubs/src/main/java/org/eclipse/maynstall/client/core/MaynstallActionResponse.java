// Stand-in for the client library's MaynstallActionResponse (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.client.core;

import org.w3c.dom.Element;

/**
 * The server's answer to an action request: response data as a DOM element and an error flag.
 */
public class MaynstallActionResponse {

	private final Element responseData;

	private final boolean error;

	/**
	 * Creates a response holding the given data and error flag.
	 */
	public MaynstallActionResponse(Element responseData, boolean error) {
		this.responseData = responseData;
		this.error = error;
	}

	/**
	 * Returns the response data (attributes and child elements).
	 */
	public Element getResponseData() {
		return responseData;
	}

	/**
	 * Returns whether the server reported that the action failed.
	 */
	public boolean isError() {
		return error;
	}
}
