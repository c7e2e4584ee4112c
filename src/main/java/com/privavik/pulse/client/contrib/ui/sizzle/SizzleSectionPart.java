package com.privavik.pulse.client.contrib.ui.sizzle;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The form part of a {@link SizzleSection}: subclasses build their contents in the section (or in
 * its contents parent) and take part in the managed form's lifecycle.
 */
public class SizzleSectionPart extends SectionPart {

	/**
	 * Wraps a section the caller has created and laid out.
	 */
	public SizzleSectionPart(SizzleSection section) {
		super(section);
	}

	/**
	 * Creates a new titled section in parent; the caller sets its layout data.
	 */
	public SizzleSectionPart(Composite parent, FormToolkit toolkit) {
		this(new SizzleSection(parent, toolkit, true));
	}

	/**
	 * Returns the section of this part.
	 */
	@Override
	public SizzleSection getSection() {
		return (SizzleSection) super.getSection();
	}

	/**
	 * Returns the composite to create the contents in before handing them to
	 * {@link SizzleSection#setClient(org.eclipse.swt.widgets.Control)}.
	 */
	public Composite getContentsParent() {
		return getSection().getContentsParent();
	}
}
