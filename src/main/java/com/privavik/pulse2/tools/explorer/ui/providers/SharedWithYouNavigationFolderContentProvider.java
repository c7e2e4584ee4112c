package com.privavik.pulse2.tools.explorer.ui.providers;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Lists the profiles shared with the user. The input is the array of shared-profile
 * authorizations the server returned; any other input (the navigation folder an anonymous user
 * selected, or nothing yet) shows an empty list. The rows have no children.
 */
public class SharedWithYouNavigationFolderContentProvider implements ITreeContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Object[])
			return (Object[]) inputElement;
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
