/*
 * Declares parts that can refresh their actions for a registered user.
 */
package com.privavik.pulse2.tools.explorer.ui.view;

public interface IRegisteredUserRefreshPart {

    public abstract void refreshActionsForRegisteredUser();

}
