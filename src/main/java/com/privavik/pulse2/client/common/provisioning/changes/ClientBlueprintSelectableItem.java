package com.privavik.pulse2.client.common.provisioning.changes;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;

/**
 * One change to a client blueprint that the user may select: a requirement to add, shown under a
 * label.
 */
public class ClientBlueprintSelectableItem {

	private final ClientBlueprintSelectableGroup group;

	private final ClientBlueprintRequirement requirement;

	private final String label;

	private boolean selected;

	/**
	 * Creates an item in the given group (to which it is added) for the given requirement.
	 */
	public ClientBlueprintSelectableItem(ClientBlueprintSelectableGroup group, ClientBlueprintRequirement requirement,
			String label, boolean selected) {
		this.group = group;
		this.requirement = requirement;
		this.label = label;
		this.selected = selected;
		group.add(this);
	}

	/**
	 * Returns the group the item belongs to.
	 */
	public ClientBlueprintSelectableGroup getGroup() {
		return group;
	}

	/**
	 * Returns the requirement the item would add.
	 */
	public ClientBlueprintRequirement getRequirement() {
		return requirement;
	}

	/**
	 * Returns the text the item is shown with.
	 */
	public String getLabel() {
		return label;
	}

	/**
	 * Returns whether the user selected the item.
	 */
	public boolean isSelected() {
		return selected;
	}

	/**
	 * Selects or deselects the item.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
