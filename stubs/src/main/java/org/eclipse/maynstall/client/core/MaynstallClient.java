// Stand-in for the client library's MaynstallClient (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.client.core;

import java.io.IOException;

import org.eclipse.maynstall.standin.StandInServer;

/**
 * The connection to the server; here it hands each request to the stand-in server in this JVM.
 */
public class MaynstallClient {

	/**
	 * Returns the host name of the server: system property maynstall.host, by default localhost.
	 */
	public String getHost() {
		return System.getProperty("maynstall.host", "localhost");
	}

	/**
	 * Sends the request to the server and returns its answer; a server that cannot be reached
	 * gives a java.net.ConnectException.
	 */
	public MaynstallActionResponse execute(MaynstallActionRequest request) throws HttpErrorResponse, IOException {
		return StandInServer.getInstance().perform(request);
	}
}
