package com.privavik.pulse2.tools.explorer.ui.model;

/**
 * Hint row at the end of a profile's software list that invites the user to add more software.
 * It holds only the text shown.
 */
public class AddAdditionalSoftwareItem {

	private final String description;

	public AddAdditionalSoftwareItem(String description) {
		this.description = description;
	}

	/**
	 * Returns the hint text shown for this row.
	 */
	public String getDescription() {
		return description;
	}
}
