/*
 * Defines a fixed perspective whose only content is the explorer view. The view is added as a
 * standalone view with no title bar, and the editor area is hidden.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public class PulseExplorerPerspective implements IPerspectiveFactory {

	public static String PERSPECTIVE_ID = "com.privavik.eclipse.pulse.explorerPerspective";
	
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		layout.addStandaloneView(PulseExplorerView.VIEW_ID, false, IPageLayout.TOP, 0.95f, layout.getEditorArea());
	}

}
