package com.privavik.pulse.client.common.collab.ui.topic.namesdesc;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintGroup;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Labels of profile categories: a category's name, a profile's title, and the texts of the
 * LazyBlueprintGroupContentProvider's NO_GROUP and ADD_GROUP entries.
 */
public class LazyBlueprintGroupLabelProvider extends LabelProvider {

	/**
	 * Creates the label provider.
	 */
	public LazyBlueprintGroupLabelProvider() {
	}

	@Override
	public String getText(Object element) {
		if (element instanceof LazyBlueprintGroup) {
			return ((LazyBlueprintGroup) element).getName();
		}
		if (element instanceof LazyBlueprint) {
			return ((LazyBlueprint) element).getBranding().getTitle();
		}
		return super.getText(element);
	}
}
