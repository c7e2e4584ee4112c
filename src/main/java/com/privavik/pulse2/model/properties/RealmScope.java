package com.privavik.pulse2.model.properties;

import com.privavik.pulse2.model.Realm;

/**
 * The scope of one realm, known by the realm's id.
 */
public class RealmScope extends PropertyScope {

	private final int realmId;

	/**
	 * Creates the scope of the given realm.
	 */
	public RealmScope(Realm realm) {
		this(realm.getId());
	}

	/**
	 * Creates the scope of the realm with the given id.
	 */
	public RealmScope(int realmId) {
		this.realmId = realmId;
	}

	/**
	 * Returns the id of the scope's realm.
	 */
	public int getRealmId() {
		return realmId;
	}

	/**
	 * Two realm scopes are equal when they are for the same realm.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof RealmScope && realmId == ((RealmScope) obj).realmId;
	}

	@Override
	public int hashCode() {
		return realmId;
	}
}
