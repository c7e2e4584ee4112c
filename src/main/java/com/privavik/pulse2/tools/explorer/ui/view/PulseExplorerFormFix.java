package com.privavik.pulse2.tools.explorer.ui.view;

import org.eclipse.swt.SWT;
import org.eclipse.ui.forms.HyperlinkSettings;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Evens out the explorer form's toolkit across platforms. Static helpers; not instantiable.
 */
public class PulseExplorerFormFix {

	private PulseExplorerFormFix() {
	}

	/**
	 * Makes the toolkit draw its flat borders (through paintBordersFor) on every platform, where
	 * by default it uses native borders on some, and underlines links only while the mouse is over
	 * them.
	 */
	public static void fix(FormToolkit toolkit) {
		toolkit.setBorderStyle(SWT.NULL);
		toolkit.getHyperlinkGroup().setHyperlinkUnderlineMode(
				HyperlinkSettings.UNDERLINE_HOVER);
	}
}
