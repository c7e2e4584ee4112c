package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

/**
 * The Software tab of a profile: one section with the software of the user's member blueprint
 * behind the profile ("rmb-" id). A profile without one (not kept on the server, or shared with
 * the user) shows an empty tree. The section lives in a form of its own, so the selection its
 * actions fire stays in the tab and does not reach the explorer's details.
 */
public class SoftwareTabFormPart extends ClientBlueprintTabFormPart {

	private BlueprintSoftwareSectionPart sectionPart;

	/**
	 * Creates the part; its contents are created when the tab is first shown.
	 */
	public SoftwareTabFormPart() {
	}

	@Override
	public void createContents(Composite parent) {
		FormToolkit toolkit = getManagedForm().getToolkit();
		ScrolledForm form = toolkit.createScrolledForm(parent);
		form.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		form.getBody().setLayout(layout);
		final ManagedForm sectionForm = new ManagedForm(toolkit, form);
		sectionPart = new BlueprintSoftwareSectionPart(form.getBody(), toolkit);
		sectionForm.addPart(sectionPart);
		form.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				sectionForm.dispose();
			}
		});
		load();
	}

	/**
	 * Returns the section with the software tree; null until the tab is first shown.
	 */
	public BlueprintSoftwareSectionPart getSectionPart() {
		return sectionPart;
	}

	@Override
	protected void load() {
		if (sectionPart == null || sectionPart.getTreeViewer().getControl().isDisposed()) {
			return;
		}
		LazyBlueprint blueprint = getBlueprint();
		sectionPart.setBlueprint(blueprint == null ? null : findMemberBlueprint(blueprint));
	}
}
