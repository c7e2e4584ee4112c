package com.privavik.pulse.client.common.collab.ui.topic.namesdesc;

import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Orders profile categories for choosing one: NO_GROUP first, the categories (or profiles) by
 * their label, ADD_GROUP last.
 */
public class LazyBlueprintViewerComparator extends ViewerComparator {

	/**
	 * Creates the comparator.
	 */
	public LazyBlueprintViewerComparator() {
	}

	@Override
	public int category(Object element) {
		if (element == LazyBlueprintGroupContentProvider.NO_GROUP) {
			return 0;
		}
		if (element == LazyBlueprintGroupContentProvider.ADD_GROUP) {
			return 2;
		}
		return 1;
	}
}
