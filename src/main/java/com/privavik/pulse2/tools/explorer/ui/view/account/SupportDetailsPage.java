/*
 * Details page that lays its parent out as one column holding a single SizzleSection. The
 * section's title comes from a system-scope property, and the section is wrapped in a
 * SupportSectionPart that is registered with the managed form. Selection changes are ignored, so
 * the content is fixed once created.
 */
package com.privavik.pulse2.tools.explorer.ui.view.account;

import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.AbstractFormPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SupportDetailsPage extends AbstractFormPart implements IDetailsPage {

	public void createContents(Composite parent) {
		// getManagedForm is available here because the details part initializes a page before
		// creating its contents.
		final FormToolkit toolkit = getManagedForm().getToolkit();
		GridLayout layout = new GridLayout();		
		layout.marginHeight = 4;
		layout.marginWidth = 3;
		layout.numColumns = 1;
		layout.horizontalSpacing = 3;
		layout.verticalSpacing = 3;
		parent.setLayout(layout);
		SizzleSection section = new SizzleSection(parent, toolkit, true);
		section.setText(PropertyServices.getStringProperty("com.privavik.pulse.explorer.support.title", new SystemOverrideScope()));
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// This page creates the section itself and passes it to the part.
		SupportSectionPart part = new SupportSectionPart(section, toolkit);
		getManagedForm().addPart(part);
		
		section.childrenUpdated();
	}

	public void selectionChanged(IFormPart part, ISelection selection) {
		//ignore
	}

}
