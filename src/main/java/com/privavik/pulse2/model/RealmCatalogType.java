package com.privavik.pulse2.model;

/**
 * Layout and content of a realm catalog: blueprints or software, flat or as a category tree.
 */
public enum RealmCatalogType {
	BLUEPRINTS_FLAT, BLUEPRINTS_TREE, SOFTWARE_FLAT, SOFTWARE_TREE
}
