package com.privavik.pulse.client.contrib.ui.blueprint;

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
}
