/*
 * Shows the blueprints offered by a SelectBlueprintToShareState in a single-selection table, each
 * labelled by its branding title. The selection listener keeps the selected field and the
 * page-complete flag in step. LauncherFlowWizard.performFinish reads getState and
 * getSelectedBlueprint to build the share transition.
 */
package com.privavik.pulse2.client.launcher.ui.wizard;

import com.privavik.pulse2.client.common.launcher.state.SelectBlueprintToShareState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * The page of the SelectBlueprintToShareState: a list of the offered profiles, one of which must
 * be chosen.
 */
public class SelectBlueprintToSharePage extends WizardPage {

	private final SelectBlueprintToShareState state;
	private ClientBlueprint selected;

	/**
	 * Creates the page for the state.
	 */
	public SelectBlueprintToSharePage(SelectBlueprintToShareState state) {
		super("selectBlueprintToShare");
		this.state = state;
		setTitle(state.getTitle());
		setDescription(state.getDescription());
		// The page starts incomplete, so Finish stays disabled until a row is picked; until then,
		// selected is null.
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));

		Label label = new Label(composite, SWT.WRAP);
		// With no blueprints, the label says there is nothing to share and the table stays empty,
		// so the page can never become complete.
		label.setText(state.getBlueprints().isEmpty()
				? "You have no profiles that you may share with " + state.getGroup().getGroupName() + "."
				: "Profiles you may share with " + state.getGroup().getGroupName() + ":");
		label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

		// SWT.SINGLE allows at most one selected row, so getFirstElement is the whole selection.
		TableViewer viewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 200;
		data.widthHint = 400;
		viewer.getControl().setLayoutData(data);
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The cast holds because the input set below is the state's blueprint collection
				// turned into an array.
				return ((ClientBlueprint) element).getBranding().getTitle();
			}
		});
		viewer.setInput(state.getBlueprints().toArray());
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// A cleared selection gives null and makes the page incomplete again. Clearing the
				// error message drops any failure text the wizard set on an earlier Finish.
				selected = (ClientBlueprint) ((IStructuredSelection) event.getSelection()).getFirstElement();
				setErrorMessage(null);
				setPageComplete(selected != null);
			}
		});
		setControl(composite);
	}

	/**
	 * Returns the chosen profile, or null.
	 */
	public ClientBlueprint getSelectedBlueprint() {
		return selected;
	}

	/**
	 * Returns the state this page shows.
	 */
	public SelectBlueprintToShareState getState() {
		return state;
	}
}
