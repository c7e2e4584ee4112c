/*
 * Customises the inherited enablement dialog for the case where a trial will start. Each override
 * reads the freelance label property in the system override scope, falling back to a fixed
 * default, and builds its text around that label. The shell title and getDialogTitle produce the
 * same "<label> Required" string, getDialogMessage gives a one-line summary, and determineMessage
 * assembles a longer markup body whose link targets also come from properties. No state is kept:
 * every call reads the properties again, so a changed property shows up the next time a string is
 * built.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.swt.widgets.Shell;

/**
 * A modal dialog indicating that a trial will begin if freelance is enabled
 */
public class FreelanceEnablementUpsellDialog extends FreelanceEnablementDialog {

    /**
     * Constructs an enablement upsell dialog using the given parent shell.
     * 
     * @param parentShell the parent <code>Shell</code>
     */
    public FreelanceEnablementUpsellDialog(Shell parentShell) {
        super(parentShell);
    }

    /**
     * @see org.eclipse.jface.window.Window#configureShell(org.eclipse.swt.widgets.Shell)
     */
    @Override
    protected void configureShell(Shell newShell) {
        // The inherited shell setup runs first, so the title set below is the one that stays.
        super.configureShell(newShell);
        // The third argument is the fallback used when the property has no value in this scope.
        String freelanceLabel = PropertyServices
                .getStringProperty(
                        "com.privavik.pulse.client.freelance.label",
                        new SystemOverrideScope(),
                        "Freelance Team Edition");
        // With the default label this gives "Freelance Team Edition Required", the same text
        // getDialogTitle returns.
        newShell.setText(freelanceLabel + " Required");
    }

    /**
     * @see com.privavik.pulse2.tools.explorer.ui.dialogs.FreelanceEnablementDialog#getDialogTitle()
     */
    @Override
    protected String getDialogTitle() {
        String freelanceLabel = PropertyServices
                .getStringProperty(
                        "com.privavik.pulse.client.freelance.label",
                        new SystemOverrideScope(),
                        "Freelance Team Edition");
        return freelanceLabel + " Required";
    }

    /**
     * @see com.privavik.pulse2.tools.explorer.ui.dialogs.FreelanceEnablementDialog#getDialogMessage()
     */
    @Override
    protected String getDialogMessage() {
        String freelanceLabel = PropertyServices
                .getStringProperty(
                        "com.privavik.pulse.client.freelance.label",
                        new SystemOverrideScope(),
                        "Freelance Team Edition");
        // The short message names the label and the sharing it unlocks. The detailed text comes
        // from determineMessage.
        return freelanceLabel
                + " is required in order to share your profiles and preferences.";
    }

    /**
     * @see com.privavik.pulse2.tools.explorer.ui.dialogs.FreelanceEnablementDialog#determineMessage()
     */
    @Override
    protected String determineMessage() {
        // The label is read once here and reused at every insertion point below, so all mentions
        // of it in one message match.
        String freelanceLabel = PropertyServices
                .getStringProperty(
                        "com.privavik.pulse.client.freelance.label",
                        new SystemOverrideScope(),
                        "Freelance Team Edition");

        //Build message
        StringBuffer message = new StringBuffer();
        // The body is markup with a single form root holding p, li and a elements. Each append
        // adds a fragment, and an opening tag and its closing tag are sometimes in different
        // appends, so the order of these calls matters.
        message.append("<form>");
        message.append("<p><b>By agreeing, you will begin a free trial of Pulse ");
        message.append(freelanceLabel);
        message.append("</b></p>"); //$NON-NLS-1$
        message.append("<p>In order to share your profile with your team, you must "); //$NON-NLS-1$
        message.append("upgrade your free, Community Edition account to a "); //$NON-NLS-1$
        message.append(freelanceLabel);
        message.append(" account. This upgrade allows you to collaborate with your ");
        message.append("team utilizing shared profiles, workspaces, preferences and more.</p>");
        message.append("<p><br></br>A 30-day trial of Pulse ");
        message.append(freelanceLabel);
        message.append(" will begin automatically when you proceed.</p>");
        message.append("<p><br></br><b>Pulse ");
        message.append(freelanceLabel);
        message.append(" allows you to:</b></p>");
        message.append("<li bindent=\"10\">Share profiles and customizations</li>");
        message.append("<li bindent=\"10\">Share workspace settings and preferences</li>");
        message.append("<li bindent=\"10\">Enable workspace project consistency across teams. ");
        // The link target comes from a property with an empty-string fallback, which gives an
        // empty href rather than the text "null" when the property is unset.
        message.append("<a href=\"");
        message.append(PropertyServices
                .getStringProperty(
                        "com.privavik.pulse.common.portal.freelance.smb.url",
                        new SystemOverrideScope(), "")); //$NON-NLS-1$
        message.append("\">Learn more...</a></li>");
        message.append("<li bindent=\"10\">Save hours of troubleshooting for only $6/month or save more at $60/year</li>");
        message.append("<p>Visit the <a href=\"");
        // Unlike the purchase and "learn more" links, the portal URL and its label are read
        // without a fallback argument.
        message.append(PropertyServices
                .getStringProperty(
                        "com.privavik.pulse.common.portal.freelance.url",
                        new SystemOverrideScope()));
        message.append("\">");
        message.append(PropertyServices.getStringProperty(
                "com.privavik.pulse.common.portal.freelance.label",
                new SystemOverrideScope()));
        message.append("</a> to learn more or to <a href=\"");
        message.append(PropertyServices
                .getStringProperty(
                        "com.privavik.pulse.common.portal.freelance.purchase.url",
                        new SystemOverrideScope(), "")); //$NON-NLS-1$
        message.append("\">purchase</a>.</p>"); //$NON-NLS-1$
        message.append("</form>");
        return message.toString();
    }
}
