package com.privavik.pulse.client.common.collab.ui.dialogs;

import com.privavik.pulse.client.contrib.ui.blueprint.LazyBlueprintsMonitor;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the name of a new profile category. The name must not be blank and no category of
 * the monitor may have it yet; getValue returns it without surrounding blanks.
 */
public class NewLazyBlueprintGroupDialog extends InputDialog {

	/**
	 * Creates the dialog for a new category of the monitor's profiles.
	 */
	public NewLazyBlueprintGroupDialog(Shell shell, final LazyBlueprintsMonitor monitor) {
		super(shell, "New Profile Category", "Enter a name for the new profile category:", "", //$NON-NLS-3$
				new IInputValidator() {
					public String isValid(String newText) {
						String name = newText == null ? "" : newText.trim(); //$NON-NLS-1$
						if (name.length() == 0) {
							return "Enter a name."; //$NON-NLS-1$
						}
						if (monitor != null && monitor.getBlueprintGroup(name) != null) {
							return "A profile category with this name already exists."; //$NON-NLS-1$
						}
						return null;
					}
				});
	}

	/**
	 * Returns the entered name without surrounding blanks.
	 */
	@Override
	public String getValue() {
		String value = super.getValue();
		return value == null ? null : value.trim();
	}
}
