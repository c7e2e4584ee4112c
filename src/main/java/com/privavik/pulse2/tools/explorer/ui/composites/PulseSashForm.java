package com.privavik.pulse2.tools.explorer.ui.composites;

import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A sash form adapted to a form toolkit, so it and its sashes take the form's background instead
 * of the dialog gray between the panes of a details page.
 */
public class PulseSashForm extends SashForm {

	public PulseSashForm(FormToolkit toolkit, Composite parent, int style) {
		super(parent, style);
		// adapt sets the toolkit background; SashForm passes it on to every sash it creates.
		toolkit.adapt(this, false, false);
		SASH_WIDTH = 4;
	}
}
