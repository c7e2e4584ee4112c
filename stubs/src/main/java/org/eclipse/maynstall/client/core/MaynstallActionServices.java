// Stand-in for the client library's MaynstallActionServices (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.client.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Entry to the client's environment and its connection to the server.
 */
public class MaynstallActionServices {

	private static final MaynstallActionServices INSTANCE = new MaynstallActionServices();

	private final MaynstallClient client = new MaynstallClient();

	/**
	 * Returns the shared instance.
	 */
	public static MaynstallActionServices getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the client environment: "user.name" from system property maynstall.user and "realm"
	 * from maynstall.realm (absent when unset).
	 */
	public Map<String, Object> getEnvironment() {
		Map<String, Object> environment = new HashMap<String, Object>();
		environment.put("user.name", System.getProperty("maynstall.user"));
		environment.put("realm", System.getProperty("maynstall.realm"));
		return environment;
	}

	/**
	 * Returns the client that sends requests to the server.
	 */
	public MaynstallClient getMaynstallClient() {
		return client;
	}
}
