package com.privavik.pulse2.common.ui;

import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Sorts viewer elements by their label, ignoring case; plain text rows (such as "Loading...")
 * come before the model elements.
 */
public class PulseSorter extends ViewerSorter {

	/**
	 * Creates a sorter using the default collator.
	 */
	public PulseSorter() {
	}

	/**
	 * Puts text rows in the first category and everything else in the second.
	 */
	@Override
	public int category(Object element) {
		if (element instanceof String) {
			return 0;
		}
		return 1;
	}
}
