package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

/**
 * The run action as the inline icon on each row of a profile catalog: the same action with the
 * large run image.
 */
public class RunRealmBlueprintFromPrettyLabelAction extends RunRealmBlueprintAction {

	public RunRealmBlueprintFromPrettyLabelAction() {
		super();
		setImageDescriptor(PulseExplorerActivator.getImageDescriptor(new SystemOverrideScope(),
				"com.privavik.pulse.explorer.image.run.action.32"));
	}
}
