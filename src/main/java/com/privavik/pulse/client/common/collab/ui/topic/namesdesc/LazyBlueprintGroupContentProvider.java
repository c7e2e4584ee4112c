package com.privavik.pulse.client.common.collab.ui.topic.namesdesc;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Lists the profile categories of a LazyBlueprintsMonitor for choosing one: the NO_GROUP entry,
 * the monitor's categories and the ADD_GROUP entry.
 */
public class LazyBlueprintGroupContentProvider implements IStructuredContentProvider {

	/**
	 * The entry that stands for no category.
	 */
	public static final Object NO_GROUP = new Object() {
		@Override
		public String toString() {
			return "(No category)"; //$NON-NLS-1$
		}
	};

	/**
	 * The entry that stands for a new category, to be named by the user.
	 */
	public static final Object ADD_GROUP = new Object() {
		@Override
		public String toString() {
			return "New category..."; //$NON-NLS-1$
		}
	};

	/**
	 * Creates the content provider.
	 */
	public LazyBlueprintGroupContentProvider() {
	}

	public Object[] getElements(Object inputElement) {
		List<Object> elements = new ArrayList<Object>();
		elements.add(NO_GROUP);
		if (inputElement instanceof LazyBlueprintsMonitor) {
			elements.addAll(((LazyBlueprintsMonitor) inputElement).getBlueprintGroups());
		}
		elements.add(ADD_GROUP);
		return elements.toArray();
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
