package com.privavik.pulse2.client.common.provisioning.blueprint;

/**
 * Where a requirement of a client blueprint comes from: the catalog blueprint it was made from
 * (BASE), the customized blueprint shared among its users (SHARED), or the user's own changes
 * (PERSONAL). A narrower scope overrides a wider one when the scopes are merged.
 */
public enum ClientBlueprintRequirementScope {
	/** The catalog blueprint the profile was made from; it cannot be changed on the client. */
	BASE,
	/** The customized blueprint that all users of the profile share. */
	SHARED,
	/** The current user's own additions and changes. */
	PERSONAL
}
