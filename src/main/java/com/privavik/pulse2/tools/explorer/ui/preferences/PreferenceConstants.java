/*
 * Holds the string keys under which the explorer's realm-tip preferences are stored.
 */
package com.privavik.pulse2.tools.explorer.ui.preferences;

public class PreferenceConstants
{
    public static final String SHOW_REALMS_TIP = "showRealmsTip";
    public static final String HAS_SHOWN_REALMS_TIP_GALILEO = "hasShownRealmsTipGalileo";
}
