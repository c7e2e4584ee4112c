package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse2.model.RealmCatalog;

/**
 * A flat catalog is a plain list: the blueprints listed directly in the catalog, with no
 * categories and no children.
 */
public class FlatBlueprintCatalogContentProvider extends FlatListContentProvider {

	/**
	 * Returns the catalog's blueprints; any other input gives an empty list.
	 */
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof RealmCatalog) {
			RealmCatalog catalog = (RealmCatalog) inputElement;
			if (catalog.getBlueprints() != null)
				return catalog.getBlueprints().toArray();
		}
		return new Object[0];
	}
}
