/*
 * Feeds a JFace tree with a catalog's categories and blueprints. For a catalog, both the roots and
 * its children are one set holding every category plus every blueprint of every category, left
 * unwrapped. A category's children are its blueprints wrapped in LightweightTreeWrapper objects
 * that record that category as parent, so one blueprint can sit under several categories with
 * distinct parent links. getParent follows those wrapper links and each category's catalog. The
 * wrapper cache persists across calls and is exposed through getWrapper.
 */
package com.privavik.pulse2.tools.explorer.ui.providers;

import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCatalog;
import com.privavik.pulse2.model.RealmCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class TreeBlueprintCatalogContentProvider implements ITreeContentProvider {

    /**
     * Holds one wrapper per blueprint for the provider's lifetime; dispose and inputChanged do not
     * touch it. It keeps the wrapper under whichever category wrapped the blueprint first; under any
     * other category the blueprint gets a wrapper of its own, whose parent is that category.
     */
    private Map<RealmBlueprint, LightweightTreeWrapper> wrapperCache;

    public TreeBlueprintCatalogContentProvider() {
        wrapperCache = new HashMap<RealmBlueprint, LightweightTreeWrapper>();
    }

    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof RealmCatalog) {
            RealmCatalog catalog = (RealmCatalog) parentElement;
            // The HashSet makes a blueprint listed in several categories appear once. The order is
            // hash order, not catalog order.
            Set<Object> items = new HashSet<Object>();
            items.addAll(catalog.getCategories());
            for (RealmCategory category : catalog.getCategories())
                items.addAll(category.getBlueprints());
            return items.toArray();
        } else if (parentElement instanceof RealmCategory) {
            RealmCategory category = (RealmCategory) parentElement;
            Set<RealmBlueprint> bps = category.getBlueprints();
            // The list is sized to the blueprint count, and its order follows the category set's
            // iteration order.
            List<LightweightTreeWrapper> items = new ArrayList<LightweightTreeWrapper>(
                    bps.size());
            for (RealmBlueprint bp : bps)
                items.add(wrap(bp, category));
            return items.toArray();
        } else
            return new Object[0];
    }

    private LightweightTreeWrapper wrap(RealmBlueprint bp,
            RealmCategory category) {
        // Reusing the cached wrapper makes repeated getChildren calls return the same instances;
        // under another category a fresh wrapper is made, equal to the one made before.
        LightweightTreeWrapper wrapper = wrapperCache.get(bp);
        // Suppose blueprint B belongs to categories A and C. getChildren(A) caches the wrapper
        // (B,A). getChildren(C) finds a cached parent A, which differs from C, so it builds (B,C),
        // and putIfAbsent leaves (B,A) in the cache. Category must be non-null here.
        if (wrapper == null || !category.equals(wrapper.getParent())) {
            wrapper = new LightweightTreeWrapper(bp, category);
            wrapperCache.putIfAbsent(bp, wrapper);
        }
        return wrapper;
    }

    /**
     * Returns null until some category's getChildren has wrapped the blueprint. After that it
     * returns the wrapper from the first category that wrapped it.
     */
    public LightweightTreeWrapper getWrapper(RealmBlueprint bp) {
        return wrapperCache.get(bp);
    }

    /**
     * Blueprints returned unwrapped by getElements or the catalog branch are not wrappers, so they
     * and catalogs get null here.
     */
    public Object getParent(Object element) {
        if (element instanceof RealmCategory)
            return ((RealmCategory) element).getCatalog();
        if (element instanceof LightweightTreeWrapper)
            return ((LightweightTreeWrapper) element).getParent();
        return null;
    }

    /**
     * Wrappers and blueprints report false, so blueprints are always leaves.
     */
    public boolean hasChildren(Object element) {
        if (element instanceof RealmCatalog)
            return !((RealmCatalog) element).getCategories().isEmpty();
        else if (element instanceof RealmCategory)
            return !((RealmCategory) element).getBlueprints().isEmpty();
        else
            return false;
    }

    /**
     * This repeats the catalog branch of getChildren, so the two must change together to keep the
     * roots and the catalog's children identical.
     */
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof RealmCatalog) {
            RealmCatalog catalog = (RealmCatalog) inputElement;
            Set<Object> items = new HashSet<Object>();
            items.addAll(catalog.getCategories());
            for (RealmCategory category : catalog.getCategories())
                items.addAll(category.getBlueprints());
            return items.toArray();
        } else
            return new Object[0];
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
}
