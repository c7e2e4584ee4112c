// Stand-in for the client library's DeploymentDefaults (org.eclipse.maynstall, not served by any registry).
package org.eclipse.maynstall.common.util;

/**
 * Defaults of the deployment the client belongs to.
 */
public class DeploymentDefaults {

	private DeploymentDefaults() {
	}

	/**
	 * Returns the product name shown in window titles.
	 */
	public static String getProductName() {
		return "Profile Explorer";
	}
}
