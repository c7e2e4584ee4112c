package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse2.model.RealmCatalog;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * A flat software catalog is a plain list: the software listed directly in the catalog, with no
 * categories and no children.
 */
public class FlatSoftwareCatalogContentProvider implements ITreeContentProvider {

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

	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	public Object getParent(Object element) {
		return null;
	}

	public boolean hasChildren(Object element) {
		return false;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
