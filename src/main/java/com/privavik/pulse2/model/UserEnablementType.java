package com.privavik.pulse2.model;

/**
 * Kind of paid access a user can be enabled for.
 */
public enum UserEnablementType {
	FREELANCE
}
