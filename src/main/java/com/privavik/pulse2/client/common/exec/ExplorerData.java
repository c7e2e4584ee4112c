package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmMember;

import java.util.zip.ZipFile;

import org.eclipse.maynstall.model.core.ModelContext;

/**
 * Server data that a session has already loaded and hands over to the explorer, so that the
 * explorer does not ask the server again.
 */
public class ExplorerData {

	private final ModelContext modelContext;
	private final Realm realm;
	private final Realm[] availableRealms;
	private final RealmMember currentUser;
	private final ZipFile iconCache;
	private final ClientBlueprint blueprintToSelect;

	/**
	 * Creates the hand-over; the icon cache and the blueprint to select may be null.
	 */
	public ExplorerData(ModelContext modelContext, Realm realm, Realm[] availableRealms,
			RealmMember currentUser, ZipFile iconCache, ClientBlueprint blueprintToSelect) {
		this.modelContext = modelContext;
		this.realm = realm;
		this.availableRealms = availableRealms;
		this.currentUser = currentUser;
		this.iconCache = iconCache;
		this.blueprintToSelect = blueprintToSelect;
	}

	/**
	 * Returns the model context the data was loaded with.
	 */
	public ModelContext getModelContext() {
		return modelContext;
	}

	/**
	 * Returns the realm the session is in.
	 */
	public Realm getRealm() {
		return realm;
	}

	/**
	 * Returns the realms the user may switch to, or null when the session did not list them.
	 */
	public Realm[] getAvailableRealms() {
		return availableRealms;
	}

	/**
	 * Returns the session user's membership in the realm.
	 */
	public RealmMember getCurrentUser() {
		return currentUser;
	}

	/**
	 * Returns the open archive of realm icons, or null.
	 */
	public ZipFile getIconCache() {
		return iconCache;
	}

	/**
	 * Returns the blueprint the explorer selects first, or null.
	 */
	public ClientBlueprint getBlueprintToSelect() {
		return blueprintToSelect;
	}
}
