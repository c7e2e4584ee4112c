package com.privavik.pulse.client.common.collab.ui;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * A 12 pixel wide gap between the actions of a section's toolbar.
 */
public class Separator12 extends ContributionItem {

	private static final int WIDTH = 12;

	private Separator12() {
	}

	/**
	 * Adds a 12 pixel gap at the end of the toolbar.
	 */
	public static void addSeparator(ToolBarManager toolBarManager) {
		toolBarManager.add(new Separator12());
	}

	@Override
	public void fill(ToolBar parent, int index) {
		ToolItem item = index >= 0 ? new ToolItem(parent, SWT.SEPARATOR, index) : new ToolItem(parent, SWT.SEPARATOR);
		item.setWidth(WIDTH);
	}

	@Override
	public boolean isSeparator() {
		return true;
	}
}
