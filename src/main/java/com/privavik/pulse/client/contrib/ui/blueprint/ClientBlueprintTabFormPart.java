package com.privavik.pulse.client.contrib.ui.blueprint;

import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IManagedForm;

/**
 * The form part behind one tab of a profile's details page. It joins the page's managed form
 * before its contents exist; {@link #createContents(Composite)} builds them in the tab's control
 * when the tab is first shown, and refresh() shows the form's input, the selected
 * {@link LazyBlueprint}.
 */
public abstract class ClientBlueprintTabFormPart extends AbstractFormPart {

	private CTabItem tab;

	/**
	 * Builds the tab's contents in parent, the tab's control.
	 */
	public abstract void createContents(Composite parent);

	/**
	 * Shows the form's input in the contents, if they have been built.
	 */
	protected abstract void load();

	/**
	 * A new profile to show makes the part stale, so the next refresh of the form reads it.
	 */
	@Override
	public boolean setFormInput(Object input) {
		if (input instanceof LazyBlueprint) {
			markStale();
			return true;
		}
		return false;
	}

	/**
	 * Shows the profile the form shows now.
	 */
	@Override
	public void refresh() {
		super.refresh();
		if (isContentsCreated()) {
			load();
		}
	}

	/**
	 * Returns the tab item this part fills.
	 */
	public CTabItem getTab() {
		return tab;
	}

	/**
	 * Sets the tab item this part fills.
	 */
	public void setTab(CTabItem item) {
		this.tab = item;
	}

	/**
	 * Returns the profile the page shows (the managed form's input), or null.
	 */
	protected LazyBlueprint getBlueprint() {
		IManagedForm form = getManagedForm();
		Object input = form != null ? form.getInput() : null;
		return input instanceof LazyBlueprint ? (LazyBlueprint) input : null;
	}

	/**
	 * Tells whether the contents have been built (the tab's control has children).
	 */
	protected boolean isContentsCreated() {
		return tab != null && !tab.isDisposed() && tab.getControl() instanceof Composite
				&& ((Composite) tab.getControl()).getChildren().length > 0;
	}

	/**
	 * Returns the current user's member blueprint behind the profile ("rmb-" id), or null.
	 */
	protected static RealmMemberBlueprint findMemberBlueprint(LazyBlueprint blueprint) {
		RealmMember user = ModelServices.getInstance().getCurrentUser();
		if (user == null) {
			return null;
		}
		for (String id : blueprint.getRepresentedIDs()) {
			if (!id.startsWith(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX)) {
				continue;
			}
			try {
				int rmbId = Integer.parseInt(id.substring(ClientBlueprint.MEMBER_BLUEPRINT_PREFIX.length()));
				for (RealmMemberBlueprint rmb : user.getBlueprints()) {
					if (rmb.getId() == rmbId) {
						return rmb;
					}
				}
			} catch (NumberFormatException e) {
				// not a server id
			}
		}
		return null;
	}
}
