/*
 * Registers default values for the two realm-tip preference keys in the activator's preference
 * store, so any read made before the user changes a setting gets a defined value.
 */
package com.privavik.pulse2.tools.explorer.ui.preferences;

import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer
{
    public PreferenceInitializer()
    {
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences
     * ()
     */
    public void initializeDefaultPreferences()
    {
        IPreferenceStore store = PulseExplorerActivator.getDefault().getPreferenceStore();
        // A default only applies while no explicit value is stored, so setDefault never overwrites
        // a value the user has already saved.
        store.setDefault( PreferenceConstants.SHOW_REALMS_TIP, true );
        store.setDefault( PreferenceConstants.HAS_SHOWN_REALMS_TIP_GALILEO, false );
    }
}
