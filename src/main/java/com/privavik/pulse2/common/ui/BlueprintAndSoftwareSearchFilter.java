package com.privavik.pulse2.common.ui;

import com.privavik.pulse.client.common.ui.PrettyTreeLabelProvider;
import com.privavik.pulse.client.common.ui.PrettyTreeViewer;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;

import java.util.Locale;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Search filter of the profile and software catalogs. An element matches when the search text
 * occurs, ignoring case, in its title, subtitle or description. A flat catalog shows the matching
 * elements. A tree catalog lists at its top level its categories and also every item found in
 * them: without search text it shows the categories and the top-level items no category lists
 * (hiding the repeated ones), and with search text it shows the matching top-level items as a
 * flat list instead of the categories. Items listed under a category may be wrapped in
 * LightweightTreeWrappers.
 */
public class BlueprintAndSoftwareSearchFilter extends ViewerFilter {

	private final boolean tree;

	/**
	 * The search text in lower case; "" for no search.
	 */
	private String searchText = ""; //$NON-NLS-1$

	/**
	 * Creates the filter for a tree catalog (true) or a flat one (false).
	 */
	public BlueprintAndSoftwareSearchFilter(boolean tree) {
		this.tree = tree;
	}

	/**
	 * Sets the search text (null or blank for none) and refreshes the viewer.
	 */
	public void setSearchText(PrettyTreeViewer treeViewer, String searchText) {
		this.searchText = searchText == null ? "" : searchText.trim().toLowerCase(Locale.ROOT); //$NON-NLS-1$
		treeViewer.refresh();
	}

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		boolean searching = searchText.length() > 0;
		if (tree && isTopLevel(viewer, parentElement)) {
			boolean container = hasChildren(viewer, element);
			if (!searching) {
				return container || !isListedByContainer(viewer, element);
			}
			return !container && matches(viewer, element);
		}
		if (tree || !searching) {
			return true;
		}
		return matches(viewer, element);
	}

	private static boolean isTopLevel(Viewer viewer, Object parentElement) {
		if (parentElement instanceof TreePath) {
			return ((TreePath) parentElement).getSegmentCount() == 0;
		}
		return parentElement == viewer.getInput();
	}

	/**
	 * Tells whether a top-level category (a top-level element with children) lists the element
	 * somewhere below it.
	 */
	private static boolean isListedByContainer(Viewer viewer, Object element) {
		IContentProvider provider = ((StructuredViewer) viewer).getContentProvider();
		if (!(provider instanceof ITreeContentProvider)) {
			return false;
		}
		ITreeContentProvider treeProvider = (ITreeContentProvider) provider;
		for (Object root : treeProvider.getElements(viewer.getInput())) {
			if (treeProvider.hasChildren(root) && isBelow(treeProvider, root, element)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isBelow(ITreeContentProvider provider, Object parent, Object element) {
		for (Object child : provider.getChildren(parent)) {
			Object model = child instanceof LightweightTreeWrapper ? ((LightweightTreeWrapper) child).getModel() : child;
			if (element.equals(model) || (provider.hasChildren(child) && isBelow(provider, child, element))) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasChildren(Viewer viewer, Object element) {
		IContentProvider provider = ((StructuredViewer) viewer).getContentProvider();
		return provider instanceof ITreeContentProvider && ((ITreeContentProvider) provider).hasChildren(element);
	}

	/**
	 * Tells whether the search text occurs in the element's title, subtitle or description (or
	 * its text, for other label providers).
	 */
	private boolean matches(Viewer viewer, Object element) {
		IBaseLabelProvider provider = ((StructuredViewer) viewer).getLabelProvider();
		StringBuilder text = new StringBuilder();
		if (provider instanceof PrettyTreeLabelProvider) {
			PrettyTreeLabelProvider pretty = (PrettyTreeLabelProvider) provider;
			text.append(pretty.getTitle(element)).append('\n');
			text.append(pretty.getSubtitle(element)).append('\n');
			text.append(pretty.getDescription(element));
		} else if (provider instanceof ILabelProvider) {
			text.append(((ILabelProvider) provider).getText(element));
		} else {
			text.append(element);
		}
		return text.toString().toLowerCase(Locale.ROOT).contains(searchText);
	}
}
