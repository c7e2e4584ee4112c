/*
 * A sizzle section part that exposes a tree viewer. The protected viewer field is never assigned
 * here, so getTreeViewer returns whatever a subclass stores.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;

import org.eclipse.jface.viewers.TreeViewer;

public class TreeViewerSectionPart extends SizzleSectionPart {

	protected TreeViewer viewer;
	
	public TreeViewerSectionPart(SizzleSection section) {
		super(section);
	}	
	
	public TreeViewer getTreeViewer() {
		return viewer;
	}
}
