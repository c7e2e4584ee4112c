package com.privavik.pulse2.client.common.provisioning.changes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named set of changes to a client blueprint among which the user picks, such as the optional
 * parts offered with a piece of software.
 */
public class ClientBlueprintSelectableGroup {

	private final String name;

	private final List<ClientBlueprintSelectableItem> items = new ArrayList<ClientBlueprintSelectableItem>();

	/**
	 * Creates an empty group with the given name.
	 */
	public ClientBlueprintSelectableGroup(String name) {
		this.name = name;
	}

	/**
	 * Returns the group's name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the group's items in the order they were added.
	 */
	public List<ClientBlueprintSelectableItem> getItems() {
		return Collections.unmodifiableList(items);
	}

	/**
	 * Returns the items the user has selected.
	 */
	public List<ClientBlueprintSelectableItem> getSelectedItems() {
		List<ClientBlueprintSelectableItem> selected = new ArrayList<ClientBlueprintSelectableItem>();
		for (ClientBlueprintSelectableItem item : items) {
			if (item.isSelected()) {
				selected.add(item);
			}
		}
		return selected;
	}

	void add(ClientBlueprintSelectableItem item) {
		items.add(item);
	}
}
