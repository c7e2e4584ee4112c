package com.privavik.pulse2.common.ui.forms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Form field showing markup about one element in a form text; subclasses write the markup.
 */
public abstract class PulseFormTextField {

	private final FormToolkit toolkit;

	private FormText text;

	/**
	 * Creates the field; createControl makes its control.
	 */
	PulseFormTextField(FormToolkit toolkit) {
		this.toolkit = toolkit;
	}

	/**
	 * Creates the field's control in the parent (which has a GridLayout).
	 */
	public void createControl(Composite parent) {
		text = toolkit.createFormText(parent, true);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.widthHint = 200;
		text.setLayoutData(data);
		text.setText("", false, false); //$NON-NLS-1$
	}

	/**
	 * Shows the markup of the element (null shows nothing).
	 */
	public void refresh(Object element) {
		if (text == null || text.isDisposed()) {
			return;
		}
		text.setText(getMarkup(element), true, false);
		text.getParent().layout(true, true);
	}

	/**
	 * Returns the form markup shown for the element.
	 */
	abstract String getMarkup(Object element);
}
