package com.privavik.pulse2.model;

/**
 * Why a user enablement expires or has expired.
 */
public enum UserEnablementExpiresReason {
	TRIALENDED, RENEWALNEEDED, AUTORENEWALFAILED
}
