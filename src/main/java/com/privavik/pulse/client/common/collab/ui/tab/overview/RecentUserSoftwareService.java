package com.privavik.pulse.client.common.collab.ui.tab.overview;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Remembers, for each user, the catalog software he most recently added to or removed from his
 * profiles. A change is bracketed: initializeReqsAtStart notes the profile's software before it,
 * setUserProperties compares the software after it and records the difference.
 */
public class RecentUserSoftwareService {

	/**
	 * How many software ids are kept per user.
	 */
	private static final int MAX_RECENT = 10;

	/**
	 * The catalog software ids each profile had when its change began.
	 */
	private static final Map<LazyBlueprint, Set<Integer>> softwareAtStart = new HashMap<LazyBlueprint, Set<Integer>>();

	/**
	 * The recently added catalog software ids of each user, the latest first.
	 */
	private static final Map<Integer, LinkedList<Integer>> recentSoftware = new HashMap<Integer, LinkedList<Integer>>();

	private RecentUserSoftwareService() {
	}

	/**
	 * Notes the catalog software of the profile before a change: of its personal scope, or of all
	 * its scopes when personalOnly is false.
	 */
	public static synchronized void initializeReqsAtStart(LazyBlueprint lazyBlueprint, boolean personalOnly) {
		softwareAtStart.put(lazyBlueprint, getSoftwareIDs(lazyBlueprint, personalOnly));
	}

	/**
	 * Records the change since initializeReqsAtStart for the profile's user: software now in the
	 * profile becomes his most recent software; with removed true, software no longer in the
	 * profile is dropped from his recent software instead.
	 */
	public static synchronized void setUserProperties(boolean removed, LazyBlueprint lazyBlueprint, boolean personalOnly) {
		Set<Integer> before = softwareAtStart.remove(lazyBlueprint);
		if (before == null) {
			return;
		}
		Set<Integer> after = getSoftwareIDs(lazyBlueprint, personalOnly);
		LinkedList<Integer> recent = recentSoftware.get(lazyBlueprint.getUserID());
		if (recent == null) {
			recent = new LinkedList<Integer>();
			recentSoftware.put(lazyBlueprint.getUserID(), recent);
		}
		if (removed) {
			before.removeAll(after);
			recent.removeAll(before);
		} else {
			after.removeAll(before);
			for (Integer id : after) {
				recent.remove(id);
				recent.addFirst(id);
			}
			while (recent.size() > MAX_RECENT) {
				recent.removeLast();
			}
		}
	}

	/**
	 * Returns the catalog software ids the user most recently added, the latest first.
	 */
	public static synchronized List<Integer> getRecentSoftwareIDs(int userID) {
		LinkedList<Integer> recent = recentSoftware.get(userID);
		return recent == null ? new ArrayList<Integer>() : new ArrayList<Integer>(recent);
	}

	private static Set<Integer> getSoftwareIDs(LazyBlueprint lazyBlueprint, boolean personalOnly) {
		Set<Integer> ids = new LinkedHashSet<Integer>();
		Iterable<ClientBlueprintRequirement> requirements = personalOnly
				? lazyBlueprint.getRequirementsByScope(ClientBlueprintRequirementScope.PERSONAL)
				: lazyBlueprint.getMergedRequirements();
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintRequiredSoftware) {
				ids.add(((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID());
			}
		}
		return ids;
	}
}
