/*
 * Keeps one shared search hub: a view registers the catalog that should receive searches, and the
 * registered search contribution is told each time that catalog changes. While no catalog is set,
 * searches are dropped without notice.
 */
package com.privavik.pulse2.tools.explorer.ui;

import com.privavik.pulse2.tools.explorer.ui.actions.SearchContribution;

public class SearchUtil {
	
	private static SearchUtil INSTANCE = new SearchUtil();
	
	public static SearchUtil getInstance() {
		return INSTANCE;
	}
	
	public static String DISABLED_TEXT = "Search not available";
	public static String EMPTY_TEXT = "Enter search text";
	
	private ISearchableCatalog activeCatalog;
	private SearchContribution searchContribution;
	
	private SearchUtil() {
		// Hidden for singleton
	}
	
	public void search(String text) {
		if (!canSearch()) {
			return;
		}
		
		// The text is stored on the catalog before the search runs, so the catalog holds the query
		// even if the search itself fails.
		activeCatalog.setLastSearchText(text);
		activeCatalog.search(text);
	}
	
	public boolean canSearch() {
		if(activeCatalog != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public void setSearchContribution(SearchContribution contrib) {
		searchContribution = contrib;
	}
	
	/**
	 * Passing null turns searching off. A contribution registered earlier gets the new value, null
	 * included.
	 */
	public void setActiveSearchCatalog(ISearchableCatalog searchableCatalog) {
		activeCatalog = searchableCatalog;
		
		if(searchContribution != null) {
			searchContribution.updateForCatalog(activeCatalog);
		}
	}
}
