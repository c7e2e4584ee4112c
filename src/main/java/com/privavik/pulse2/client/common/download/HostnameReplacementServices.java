package com.privavik.pulse2.client.common.download;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.maynstall.client.core.MaynstallActionServices;

/**
 * Rewrites links handed out by the server so that they reach the server under the host name this
 * client uses for it. The server names itself "localhost" in the links it stores; when this client
 * talks to the server under another host name, that name is put in instead.
 */
public class HostnameReplacementServices {

	private HostnameReplacementServices() {
	}

	/**
	 * Returns the URL with a local host name ("localhost" or "127.0.0.1") replaced by the server's
	 * host name; any other URL, or one that cannot be parsed, is returned unchanged.
	 */
	public static String replaceHostnameIfNeeded(String url) {
		if (url == null) {
			return null;
		}
		String serverHost = MaynstallActionServices.getInstance().getMaynstallClient().getHost();
		if (serverHost == null || serverHost.length() == 0 || isLocal(serverHost)) {
			return url;
		}
		try {
			URI uri = new URI(url);
			if (uri.getHost() == null || !isLocal(uri.getHost())) {
				return url;
			}
			return new URI(uri.getScheme(), uri.getUserInfo(), serverHost, uri.getPort(), uri.getPath(),
					uri.getQuery(), uri.getFragment()).toString();
		} catch (URISyntaxException e) {
			return url;
		}
	}

	private static boolean isLocal(String host) {
		return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host);
	}
}
