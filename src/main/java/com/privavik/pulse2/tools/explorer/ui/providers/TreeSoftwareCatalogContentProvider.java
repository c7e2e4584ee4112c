package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmCatalog;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmSoftware;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * The tree runs from catalog to categories to their child categories and software, as the
 * blueprint tree does. The catalog level also lists, raw, every piece of software found in the
 * categories (for the search filter); software listed under a category is returned as a wrapper,
 * so getParent can find its category.
 */
public class TreeSoftwareCatalogContentProvider implements ITreeContentProvider {

	/**
	 * One wrapper per software and category, kept for the provider's lifetime, so repeated
	 * getChildren calls return the same instances.
	 */
	private final Map<RealmCategory, Map<RealmSoftware, LightweightTreeWrapper>> wrapperCache = new HashMap<RealmCategory, Map<RealmSoftware, LightweightTreeWrapper>>();

	/**
	 * Returns the same elements as getChildren does for a catalog; any other input gives none.
	 */
	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof RealmCatalog) {
			RealmCatalog catalog = (RealmCatalog) parentElement;
			Set<Object> items = new LinkedHashSet<Object>();
			items.addAll(catalog.getCategories());
			items.addAll(catalog.getSoftware());
			for (RealmCategory category : catalog.getCategories())
				collectSoftware(category, items);
			return items.toArray();
		} else if (parentElement instanceof RealmCategory) {
			RealmCategory category = (RealmCategory) parentElement;
			List<Object> items = new ArrayList<Object>();
			items.addAll(category.getChildCategories());
			for (RealmSoftware software : category.getSoftware())
				items.add(wrap(software, category));
			return items.toArray();
		}
		return new Object[0];
	}

	/**
	 * Adds the software of the category and of all its descendants.
	 */
	private void collectSoftware(RealmCategory category, Set<Object> items) {
		items.addAll(category.getSoftware());
		for (RealmCategory child : category.getChildCategories())
			collectSoftware(child, items);
	}

	private LightweightTreeWrapper wrap(RealmSoftware software, RealmCategory category) {
		Map<RealmSoftware, LightweightTreeWrapper> wrappers = wrapperCache.get(category);
		if (wrappers == null) {
			wrappers = new HashMap<RealmSoftware, LightweightTreeWrapper>();
			wrapperCache.put(category, wrappers);
		}
		LightweightTreeWrapper wrapper = wrappers.get(software);
		if (wrapper == null) {
			wrapper = new LightweightTreeWrapper(software, category);
			wrappers.put(software, wrapper);
		}
		return wrapper;
	}

	/**
	 * A top-level category's parent is its catalog, a child category's its parent category (found
	 * among the catalog's categories), a wrapper's its category; raw software has none.
	 */
	public Object getParent(Object element) {
		if (element instanceof RealmCategory) {
			RealmCategory category = (RealmCategory) element;
			RealmCatalog catalog = category.getCatalog();
			if (catalog == null || catalog.getCategories().contains(category))
				return catalog;
			return findParent(catalog.getCategories(), category);
		}
		if (element instanceof LightweightTreeWrapper)
			return ((LightweightTreeWrapper) element).getParent();
		return null;
	}

	private RealmCategory findParent(Set<RealmCategory> categories, RealmCategory child) {
		for (RealmCategory category : categories) {
			if (category.getChildCategories().contains(child))
				return category;
			RealmCategory parent = findParent(category.getChildCategories(), child);
			if (parent != null)
				return parent;
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		return getChildren(element).length > 0;
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
