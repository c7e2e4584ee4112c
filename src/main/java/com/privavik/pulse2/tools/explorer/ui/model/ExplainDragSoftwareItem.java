package com.privavik.pulse2.tools.explorer.ui.model;

/**
 * Hint row in a profile's shared software that explains how to share software by dragging it.
 * It holds only the text shown.
 */
public class ExplainDragSoftwareItem {

	private final String description;

	public ExplainDragSoftwareItem(String description) {
		this.description = description;
	}

	/**
	 * Returns the hint text shown for this row.
	 */
	public String getDescription() {
		return description;
	}
}
