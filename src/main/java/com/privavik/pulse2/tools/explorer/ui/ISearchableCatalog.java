package com.privavik.pulse2.tools.explorer.ui;

/**
 * A catalog section that the banner's search box can filter. The section registers itself with
 * SearchUtil while it is shown.
 */
public interface ISearchableCatalog {

	/**
	 * Filters the catalog by the given text; null or empty shows everything again.
	 */
	void search(String text);

	/**
	 * Records the text last searched for in this catalog.
	 */
	void setLastSearchText(String text);

	/**
	 * Returns the text last searched for in this catalog, or null if none.
	 */
	String getLastSearchText();
}
