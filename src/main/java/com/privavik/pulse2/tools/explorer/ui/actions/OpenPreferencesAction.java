/*
 * Opens the workbench preferences dialog on the network settings page, using a label that a
 * property can override.
 */
package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.PreferencesUtil;

public class OpenPreferencesAction extends Action {
    
    private static final String NETWORK_SETTINGS_PAGE = "com.privavik.pulse2.common.ui.networkSettings";
    
    public OpenPreferencesAction() {
        // The label comes from this key in a system override scope, and falls back to
        // "Preferences..." when the key is not set.
        super(getString("com.privavik.pulse.explorer.preferences.action.label", "Preferences..."));
        setToolTipText("Configure preferences");
    }
    
    public void run() {
        Shell shell = PulseExplorerActivator.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
        
        // The same page id is both the selected page and the only entry of the display filter, so
        // the dialog lists no other pages.
        PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(shell, NETWORK_SETTINGS_PAGE, new String[] {NETWORK_SETTINGS_PAGE}, null);
        d.open();
    }
    
    private static String getString(String key, String defaultValue) {
        return PropertyServices.getStringProperty(key, new SystemOverrideScope(), defaultValue);
    }
    
}
