package com.privavik.pulse.client.common.collab.ui.tab.software;

import com.privavik.pulse.client.contrib.ui.blueprint.ClientBlueprintTabFormPart;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse2.model.RealmMember;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.tools.explorer.ui.ModelServices;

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

	private static final String MEMBER_BLUEPRINT_PREFIX = "rmb-"; //$NON-NLS-1$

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
	 * A new profile to show makes the part stale, so the next refresh of the form reads it.
	 */
	@Override
	public boolean setFormInput(Object input) {
		if (input instanceof LazyBlueprint) {
			markStale();
			return true;
		}
		return false;
	}

	/**
	 * Shows the profile the form shows now.
	 */
	@Override
	public void refresh() {
		super.refresh();
		if (isContentsCreated()) {
			load();
		}
	}

	/**
	 * Returns the section with the software tree; null until the tab is first shown.
	 */
	public BlueprintSoftwareSectionPart getSectionPart() {
		return sectionPart;
	}

	private void load() {
		if (sectionPart == null || sectionPart.getTreeViewer().getControl().isDisposed()) {
			return;
		}
		LazyBlueprint blueprint = getBlueprint();
		sectionPart.setBlueprint(blueprint == null ? null : findMemberBlueprint(blueprint));
	}

	/**
	 * Returns the current user's member blueprint behind the profile ("rmb-" id), or null.
	 */
	private static RealmMemberBlueprint findMemberBlueprint(LazyBlueprint blueprint) {
		RealmMember user = ModelServices.getInstance().getCurrentUser();
		if (user == null) {
			return null;
		}
		for (String id : blueprint.getRepresentedIDs()) {
			if (!id.startsWith(MEMBER_BLUEPRINT_PREFIX)) {
				continue;
			}
			try {
				int rmbId = Integer.parseInt(id.substring(MEMBER_BLUEPRINT_PREFIX.length()));
				for (RealmMemberBlueprint rmb : user.getBlueprints()) {
					if (rmb.getId() == rmbId) {
						return rmb;
					}
				}
			} catch (NumberFormatException e) {
				// not a server id
			}
		}
		return null;
	}
}
