package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The client session: who runs it, in which realm, the data a session hands over to the explorer
 * and the folders a repaired blueprint is installed into again.
 */
public class SessionServices {

	/**
	 * The system property naming the session's user (as in the server's data).
	 */
	public static final String USER_PROPERTY = "maynstall.user";

	/**
	 * The system property holding the id of the session's realm.
	 */
	public static final String REALM_PROPERTY = "maynstall.realm";

	private static ExplorerData explorerData;

	private static final Map<String, File[]> repairDirs = new HashMap<String, File[]>();

	private SessionServices() {
	}

	/**
	 * Returns the name of the user this session runs as, or null when none is set.
	 */
	public static String getUsername() {
		return System.getProperty(USER_PROPERTY);
	}

	/**
	 * Returns the id of the realm this session runs in, or null when none is set.
	 */
	public static String getRealmId() {
		return System.getProperty(REALM_PROPERTY);
	}

	/**
	 * Returns the data handed over to the explorer, or null when there is none.
	 */
	public static synchronized ExplorerData getExplorerData() {
		return explorerData;
	}

	/**
	 * Hands data over to the explorer; null clears it.
	 */
	public static synchronized void setExplorerData(ExplorerData data) {
		explorerData = data;
	}

	/**
	 * Makes the next install of the blueprint use the given install and cache folders again, so
	 * a repaired blueprint keeps its folder and its already fetched artifacts.
	 */
	public static synchronized void registerBlueprintDefaultDirForRepair(ClientBlueprint blueprint,
			File installFolder, File cacheFolder) {
		repairDirs.put(blueprint.getPrimaryID(), new File[] { installFolder, cacheFolder });
	}

	/**
	 * Returns and forgets the install and cache folders registered for the blueprint's repair,
	 * or null when none are registered.
	 */
	public static synchronized File[] takeBlueprintDefaultDirsForRepair(ClientBlueprint blueprint) {
		return repairDirs.remove(blueprint.getPrimaryID());
	}
}
