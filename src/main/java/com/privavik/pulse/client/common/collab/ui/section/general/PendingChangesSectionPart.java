/*
 * Shows what launching the form's profile will do and drives a launch button that the caller owns.
 * setFormInput moves blueprintListener from the old profile to the new one, and that listener
 * turns each state, structural or requirement event into a refresh queued on the display thread.
 * refresh picks one of four cases from the profile's transient context and install state, writes
 * it as form text, and sets the label and enablement of the shared BigButtonViewer. For an
 * installed profile at high fidelity, it compares the software requirements now against the
 * installed ones to list what will be added and removed. Pressing the button hands the profile to
 * the services' run action.
 */
package com.privavik.pulse.client.common.collab.ui.section.general;

import com.privavik.pulse.client.common.collab.ui.CommonCollabUIServices;
import com.privavik.pulse.client.common.collab.ui.actions.IRunLazyBlueprintAction;
import com.privavik.pulse.client.contrib.ui.blueprint.ILazyBlueprintListener;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprint;
import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsAdapter;
import com.privavik.pulse.client.contrib.ui.blueprint.TransientContext;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSection;
import com.privavik.pulse.client.contrib.ui.sizzle.SizzleSectionPart;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Section telling what launching the profile the form shows (its input, a LazyBlueprint) will do:
 * install it, apply the software changes made since it was installed, or just run it. It labels
 * the launch button accordingly, enables it once the profile is ready to run, and runs the
 * registered run action for the profile when it is pressed.
 */
public class PendingChangesSectionPart extends SizzleSectionPart {

	/**
	 * Created by the caller and only driven here: each refresh sets its enablement and label, and
	 * the constructor adds a single selection listener.
	 */
	private final BigButtonViewer runViewer;

	private FormText text;

	/**
	 * The profile being shown; it is null until setFormInput accepts a LazyBlueprint, and refresh
	 * does nothing until then.
	 */
	private LazyBlueprint blueprint;

	/**
	 * Refreshes this section when the shown profile changes state; registered on the shown
	 * profile only.
	 */
	private final ILazyBlueprintListener blueprintListener = new LazyBlueprintsAdapter() {
		@Override
		public void lazyBlueprintStateChange(LazyBlueprint lazyBlueprint) {
			// Each event only queues a refresh through refreshLater, which runs it on the display
			// thread and drops it once the text is disposed.
			refreshLater();
		}

		@Override
		public void lazyBlueprintStructuralChange(LazyBlueprint lazyBlueprint) {
			refreshLater();
		}

		@Override
		public void lazyBlueprintRequirementAdded(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			refreshLater();
		}

		@Override
		public void lazyBlueprintRequirementRemoved(LazyBlueprint lazyBlueprint, ClientBlueprintRequirementScope scope,
				ClientBlueprintRequirement requirement) {
			refreshLater();
		}
	};

	/**
	 * Creates the section in the parent; it drives the launch button runViewer.
	 */
	public PendingChangesSectionPart(Composite parent, FormToolkit toolkit, BigButtonViewer runViewer) {
		super(parent, toolkit);
		this.runViewer = runViewer;
		SizzleSection section = getSection();
		section.setText("Pending Changes"); //$NON-NLS-1$
		text = toolkit.createFormText(getContentsParent(), true);
		text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		text.setText("", false, false); //$NON-NLS-1$
		section.setClient(text);
		section.childrenUpdated();
		// The listener is added to the caller's button and is not removed by this part. It reads
		// blueprint when the button is pressed, so it follows later inputs.
		runViewer.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				runProfile();
			}
		});
	}

	/**
	 * Shows the profile when it is the form's input.
	 */
	@Override
	public boolean setFormInput(Object input) {
		// Any other input leaves the current profile and its listener in place.
		if (!(input instanceof LazyBlueprint)) {
			return false;
		}
		if (blueprint != null) {
			// The listener is removed from the previous profile first, so that profile's events no
			// longer refresh this section.
			blueprint.removeListener(blueprintListener);
		}
		blueprint = (LazyBlueprint) input;
		blueprint.addListener(blueprintListener);
		return true;
	}

	/**
	 * The profile is shown afresh on every refresh of the form, as its state changes.
	 */
	@Override
	public boolean isStale() {
		return true;
	}

	@Override
	public void refresh() {
		super.refresh();
		if (blueprint == null || text.isDisposed()) {
			return;
		}
		StringBuilder buffer = new StringBuilder("<form>"); //$NON-NLS-1$
		String label;
		// Stays false in the busy and still-checking cases, so the button reads "Launch now" but
		// is disabled.
		boolean ready = false;
		TransientContext context = blueprint.getTransientContext();
		// The checks run in order: busy comes before low fidelity, which comes before not
		// installed, and the change list is only built for an installed profile at high fidelity.
		// For example, a busy, uninstalled profile reads "being installed or updated" and is not
		// ready.
		if (context.isBusy()) {
			buffer.append("<p>The profile is being installed or updated.</p>"); //$NON-NLS-1$
			label = "Launch now"; //$NON-NLS-1$
		} else if (context.getFidelity() != TransientContext.BlueprintFidelity.HIGH) {
			buffer.append("<p>Checking the profile for changes...</p>"); //$NON-NLS-1$
			label = "Launch now"; //$NON-NLS-1$
		} else if (!blueprint.isInstalled()) {
			buffer.append("<p>The profile is not installed yet. Launching it first installs its software.</p>"); //$NON-NLS-1$
			label = "Install and launch"; //$NON-NLS-1$
			ready = true;
		} else {
			List<String> changes = getChanges();
			if (changes.isEmpty()) {
				buffer.append("<p>The profile is up to date.</p>"); //$NON-NLS-1$
				label = "Launch now"; //$NON-NLS-1$
			} else {
				buffer.append("<p>Launching the profile applies these changes:</p>"); //$NON-NLS-1$
				for (String change : changes) {
					// The change text comes from catalog titles and requirement names, so it is
					// escaped before it goes into the form markup.
					buffer.append("<li>").append(AboutThisProfileSectionPart.escape(change)).append("</li>"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				label = "Update and launch"; //$NON-NLS-1$
			}
			ready = true;
		}
		buffer.append("</form>"); //$NON-NLS-1$
		text.setText(buffer.toString(), true, false);
		// The button is enabled only when the profile is ready and a run action is registered.
		// setInput then applies BigButtonViewer's own rule that an empty label disables the
		// button, but none of these labels is empty.
		runViewer.setEnabled(ready && CommonCollabUIServices.getInstance().getRunLazyBlueprintAction() != null);
		runViewer.setInput(label);
		getSection().childrenUpdated();
	}

	@Override
	public void dispose() {
		if (blueprint != null) {
			// Unhooks the listener so that profile events after disposal do not queue refreshes of
			// this section.
			blueprint.removeListener(blueprintListener);
		}
		super.dispose();
	}

	/**
	 * Lists the software added to and removed from the profile since it was installed.
	 */
	private List<String> getChanges() {
		List<String> changes = new ArrayList<String>();
		IClientBlueprintMeta installed;
		try {
			installed = blueprint.getInstalledMeta();
		} catch (IOException e) {
			// When the installed metadata can't be read, or (below) there is none, nothing is
			// compared, so the list is empty and refresh reports the profile as up to date.
			return changes;
		}
		if (installed == null) {
			return changes;
		}
		Map<String, ClientBlueprintRequirement> now = getSoftware(blueprint.getMergedRequirements());
		// Both sides are keyed by requirement key; the installed side is read with
		// getMergedRequirements(false).
		Map<String, ClientBlueprintRequirement> before = getSoftware(installed.getMergedRequirements(false));
		// A key found only now is an add, and a key found only before is a remove; a key on both
		// sides counts as unchanged even if its other fields differ. For example, now {A, B}
		// against before {B, C} gives "Add A" and then "Remove C".
		for (Map.Entry<String, ClientBlueprintRequirement> entry : now.entrySet()) {
			if (!before.containsKey(entry.getKey())) {
				changes.add("Add " + describe(entry.getValue())); //$NON-NLS-1$
			}
		}
		for (Map.Entry<String, ClientBlueprintRequirement> entry : before.entrySet()) {
			if (!now.containsKey(entry.getKey())) {
				changes.add("Remove " + describe(entry.getValue())); //$NON-NLS-1$
			}
		}
		return changes;
	}

	/**
	 * The software-related requirements (software, capabilities, update sites) by key.
	 */
	private static Map<String, ClientBlueprintRequirement> getSoftware(Iterable<ClientBlueprintRequirement> requirements) {
		// LinkedHashMap keeps the requirements' order, so changes are listed in the order the
		// profile gives them. A repeated key keeps its first position but holds the last
		// requirement.
		Map<String, ClientBlueprintRequirement> result = new LinkedHashMap<String, ClientBlueprintRequirement>();
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintRequiredSoftware || requirement instanceof ClientBlueprintRelatedSoftware
					|| requirement instanceof ClientBlueprintRequiredCapability
					|| requirement instanceof ClientBlueprintUpdateSite) {
				result.put(requirement.getKey(), requirement);
			}
		}
		return result;
	}

	private String describe(ClientBlueprintRequirement requirement) {
		if (requirement instanceof ClientBlueprintRequiredSoftware) {
			// Required software is named by its catalog title when the catalog has one, and
			// otherwise by its numeric ID.
			int id = ((ClientBlueprintRequiredSoftware) requirement).getCatalogSoftwareID();
			try {
				ClientCatalog catalog = blueprint.getCatalog();
				ClientCatalogSoftware software = catalog == null ? null : catalog.getSoftwareBySoftwareID(id);
				if (software != null && software.getTitle() != null) {
					return software.getTitle();
				}
			} catch (CoreException e) {
				// without the catalog the software is named by its id
			}
			return "software " + id; //$NON-NLS-1$
		}
		if (requirement instanceof ClientBlueprintRelatedSoftware) {
			return ((ClientBlueprintRelatedSoftware) requirement).getName();
		}
		if (requirement instanceof ClientBlueprintRequiredCapability) {
			return ((ClientBlueprintRequiredCapability) requirement).getName();
		}
		// Anything reaching this line is an update site, because getSoftware keeps only four
		// requirement types and describe is only given those. A site without an alias is named by
		// its URI.
		ClientBlueprintUpdateSite site = (ClientBlueprintUpdateSite) requirement;
		return "update site " + (site.getAlias() != null ? site.getAlias() : String.valueOf(site.getUpdateSiteURI())); //$NON-NLS-1$
	}

	/**
	 * Runs the registered run action for the shown profile.
	 */
	private void runProfile() {
		IRunLazyBlueprintAction action = CommonCollabUIServices.getInstance().getRunLazyBlueprintAction();
		if (action == null || blueprint == null) {
			return;
		}
		// Full validation is turned off and the selection is set to this profile before the
		// enablement check, so the action judges this profile; if it is disabled, nothing runs.
		action.setFullValidate(false);
		action.selectionChanged(new StructuredSelection(blueprint));
		if (action.isEnabled()) {
			action.run();
		}
	}

	private void refreshLater() {
		// A disposed text means the section is gone, so the event is dropped. The runnable checks
		// again because disposal can happen before it runs.
		Display display = text.isDisposed() ? null : text.getDisplay();
		if (display == null) {
			return;
		}
		display.asyncExec(new Runnable() {
			public void run() {
				if (!text.isDisposed()) {
					refresh();
				}
			}
		});
	}
}
