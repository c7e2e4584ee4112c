package com.privavik.pulse2.tools.explorer.ui.providers;

/**
 * Lists the profiles shared with the user. The input is the array of shared-profile
 * authorizations the server returned; any other input (the navigation folder an anonymous user
 * selected, or nothing yet) shows an empty list. The rows have no children.
 */
public class SharedWithYouNavigationFolderContentProvider extends FlatListContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Object[])
			return (Object[]) inputElement;
		return new Object[0];
	}
}
