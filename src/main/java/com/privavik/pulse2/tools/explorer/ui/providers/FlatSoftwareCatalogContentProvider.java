package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse2.model.RealmCatalog;

/**
 * A flat software catalog is a plain list: the software listed directly in the catalog, with no
 * categories and no children.
 */
public class FlatSoftwareCatalogContentProvider extends FlatListContentProvider {

	/**
	 * Returns the catalog's software; any other input gives an empty list.
	 */
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof RealmCatalog) {
			RealmCatalog catalog = (RealmCatalog) inputElement;
			if (catalog.getSoftware() != null)
				return catalog.getSoftware().toArray();
		}
		return new Object[0];
	}
}
