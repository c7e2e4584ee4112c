// Stand-in for the client library's HttpErrorResponse (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.client.core;

/**
 * An error answer of the server to an action request: an HTTP status and its message.
 */
public class HttpErrorResponse extends Exception {

	private static final long serialVersionUID = 1L;

	private final int status;

	/**
	 * Creates the error for the given HTTP status and message.
	 */
	public HttpErrorResponse(int status, String message) {
		super(status + " " + message);
		this.status = status;
	}

	/**
	 * Returns the HTTP status code of the answer.
	 */
	public int getStatus() {
		return status;
	}
}
