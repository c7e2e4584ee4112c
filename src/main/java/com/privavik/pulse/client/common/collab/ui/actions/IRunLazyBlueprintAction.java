package com.privavik.pulse.client.common.collab.ui.actions;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The action that installs (when needed) and runs a profile, given as its selection.
 */
public interface IRunLazyBlueprintAction extends IAction {

	/**
	 * Sets whether the run checks the whole installation rather than only what changed.
	 */
	void setFullValidate(boolean fullValidate);

	/**
	 * Gives the action the profile to run, as a one-element selection; this also updates its
	 * text and enablement.
	 */
	void selectionChanged(IStructuredSelection selection);
}
