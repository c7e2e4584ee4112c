package com.privavik.pulse.client.contrib.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Shared helpers that give form widgets the Pulse look on top of a {@link FormToolkit}.
 */
public class PulseToolkit {

	private static final PulseToolkit DEFAULT = new PulseToolkit();

	private PulseToolkit() {
	}

	/**
	 * Returns the shared instance.
	 */
	public static PulseToolkit getDefault() {
		return DEFAULT;
	}

	/**
	 * Gives a form text the toolkit's colours and its hyperlink look (colours, underline on hover).
	 */
	public void adaptFormText(FormToolkit toolkit, FormText formText) {
		toolkit.adapt(formText, false, false);
		formText.setHyperlinkSettings(toolkit.getHyperlinkGroup());
	}

	/**
	 * Creates a push button for a section's button row, at least as wide as a dialog button.
	 */
	public Button createSectionPushButton(FormToolkit toolkit, String text, Composite parent) {
		Button button = toolkit.createButton(parent, text, SWT.PUSH);
		GC gc = new GC(button);
		int minimumWidth;
		try {
			gc.setFont(button.getFont());
			minimumWidth = Dialog.convertHorizontalDLUsToPixels(gc.getFontMetrics(), IDialogConstants.BUTTON_WIDTH);
		} finally {
			gc.dispose();
		}
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.widthHint = Math.max(minimumWidth, button.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
		button.setLayoutData(data);
		return button;
	}
}
