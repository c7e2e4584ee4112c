package com.privavik.pulse2.client.common.provisioning;

/**
 * How fresh a client blueprint asked of ClientBlueprintServices must be.
 */
public enum ClientBlueprintFreshness {
	/** Read from the server; fail when the server cannot be reached. */
	SERVERREQUIRED,
	/** Read from the server; use the copy kept on this machine when the server cannot be reached. */
	SERVERPREFERRED,
	/** Use only the copy kept on this machine. */
	LOCALONLY
}
