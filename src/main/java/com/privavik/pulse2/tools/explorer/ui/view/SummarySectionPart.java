/*
 * Shows a summary of whatever element is selected in a viewer, inside a sizzle section. A
 * selection event from a viewer is handled later on the UI thread. The first selected item is
 * mapped to the model object it stands for, and the summary field is refreshed with that object.
 * The section and its parent are then relaid out so a summary of a different size fits.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

import com.privavik.pulse.client.contrib.ui.provisional.software.CollabP2Tools;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.common.ui.forms.PulseSummaryField;
import com.privavik.pulse2.common.ui.providers.LightweightTreeWrapper;
import com.privavik.pulse2.model.RealmBlueprintRequiredCapability;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedGroup;
import com.privavik.pulse2.model.RealmCustomizedBlueprintAuthorizedMember;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class SummarySectionPart extends SizzleSectionPart implements
		ISelectionChangedListener {

	private PulseSummaryField summaryField;

	/**
	 * Builds a margin-less composite as the section client and places the summary field's control
	 * in it. childrenUpdated is called only after the client and the field exist.
	 */
	public SummarySectionPart(SizzleSection section, FormToolkit toolkit) {
		super(section);

		summaryField = new PulseSummaryField(toolkit);

		Composite comp = toolkit.createComposite(section, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		comp.setLayout(layout);
		section.setClient(comp);
		toolkit.paintBordersFor(comp);

		summaryField.createControl(comp);
		section.childrenUpdated();
	}

	public void detailsPageSelectionChanged(IStructuredSelection selection) {
		// Resolve the selected item to the model element it stands for
		Object element = selection.getFirstElement();
		// With an empty selection getFirstElement gives null, and null is passed on to the summary
		// field.
		Object proxiedElement = getRealElement(element);

		summaryField.refresh(proxiedElement);

		getSection().layout(true, true);
		// The parent is relaid out too, because a new summary can change the section's height.
		getSection().getParent().layout(true, true);
	}

	/**
	 * Only events whose source is a Viewer are handled. The work is posted with asyncExec and
	 * reads the selection from the event when it runs, so only structured selections reach the
	 * summary.
	 */
	public void selectionChanged(final SelectionChangedEvent event) {
		Object source = event.getSource();
		if (source instanceof Viewer) {
			Viewer viewer = (Viewer) source;
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					ISelection selection = event.getSelection();
					if (selection instanceof IStructuredSelection) {
						detailsPageSelectionChanged((IStructuredSelection) selection);
					}
				}
			});
		}
	}

	/**
	 * Wrappers give their model. Required capabilities are resolved by namespace. Authorized
	 * members and authorized groups give their blueprint. Any other element is passed on
	 * unchanged.
	 */
	private Object getRealElement(Object element) {
		if (element instanceof LightweightTreeWrapper) {
			return getObject((LightweightTreeWrapper) element);
		}
		if (element instanceof RealmBlueprintRequiredCapability) {
			return getObject((RealmBlueprintRequiredCapability) element);
		}
		if (element instanceof RealmCustomizedBlueprintAuthorizedMember) {
			return getObject((RealmCustomizedBlueprintAuthorizedMember) element);
		}
		if (element instanceof RealmCustomizedBlueprintAuthorizedGroup) {
			return ((RealmCustomizedBlueprintAuthorizedGroup) element).getBlueprint();
		}
		return element;
	}

	private Object getObject(LightweightTreeWrapper element) {
		return element.getModel();
	}

	private Object getObject(RealmCustomizedBlueprintAuthorizedMember element) {
		return element.getBlueprint();
	}

	/**
	 * The software namespace gives the related software. The p2 IU namespace uses the master's
	 * related software, or, with no master, looks the unit up by name in the blueprint's update
	 * sites. Any other namespace gives null, so the summary is refreshed with null.
	 */
	private Object getObject(RealmBlueprintRequiredCapability element) {
		String namespace = element.getNamespace();
		if (namespace.equals("com.privavik.pulse2.realmSoftwareNamespace")) {
			return element.getRelatedSoftware();
		}
		if (namespace.equals("org.eclipse.equinox.p2.iu")) {
			RealmBlueprintRequiredCapability master = element.getMaster();
			if (master == null) {
				return CollabP2Tools.getInstance().getInstallableUnit(element.getName(),
						element.getBlueprint().getUpdateSiteURIs());
			}
			return master.getRelatedSoftware();
		}
		return null;
	}

}
