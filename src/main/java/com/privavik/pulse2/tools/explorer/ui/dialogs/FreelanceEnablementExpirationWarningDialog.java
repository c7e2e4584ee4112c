/*
 * Warns that the user's Freelance Team Edition access is about to run out, supplying the base
 * dialog's shell text, title, header message and summary. Each of these reads the product label
 * property again, falling back to "Freelance Team Edition", and builds its text around it. The
 * summary markup draws the expiry time and reason from the UserEnablement passed in, then lists
 * benefits and portal links taken from further properties.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.UserEnablement;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.swt.widgets.Shell;

/**
 * Warns that the freelance access of the user will expire soon.
 */
public class FreelanceEnablementExpirationWarningDialog extends FreelanceEnablementDialog {

    /**
     * Must be non-null by the time the dialog area is built, since determineMessage reads the
     * expiry date and reason from it.
     */
    private UserEnablement enablement;

    public FreelanceEnablementExpirationWarningDialog(Shell shell, UserEnablement enablement) {
        super(shell);
        this.enablement = enablement;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);        
        // With the property unset the label is "Freelance Team Edition", giving the window text
        // "Freelance Team Edition Expiration Warning".
        String label = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", new SystemOverrideScope(), "Freelance Team Edition");
        newShell.setText(label + " Expiration Warning");
    }

    @Override
    protected String getDialogTitle() {
        String label = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", new SystemOverrideScope(), "Freelance Team Edition");
        // With the default label this reads "Your Freelance Team Edition Access Will Expire".
        return "Your " + label + " Access Will Expire";
    }

    @Override
    protected String getDialogMessage() {
        String label = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", new SystemOverrideScope(), "Freelance Team Edition");
        return "Renew your " + label + " access to avoid interruption of usage.";
    }

    @Override
    protected String determineMessage() {
        String label = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", new SystemOverrideScope(), "Freelance Team Edition");

        // Builds FormText markup: a form root holding p paragraphs and li bullets indented 10
        // pixels through bindent.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<form>");
        buffer.append("<p><b>The action will make this a "); buffer.append(label); buffer.append(" profile and your "); buffer.append(label); buffer.append(" access will expire soon:</b></p>");
        // The date goes through the base class's long date and time format.
        buffer.append("<li bindent=\"10\">Expiration time: <b>"); buffer.append(getDateString(enablement.getExpiresOn())); buffer.append("</b></li>");
        buffer.append("<li bindent=\"10\">Reason: <b>");
        // Switching on a null reason throws NullPointerException, and a reason outside these three
        // cases leaves the bold Reason entry empty.
        switch (enablement.getExpiresReason()) {
            case TRIALENDED:
                buffer.append("Your Trial Will Expire");
                break;
            case RENEWALNEEDED:
                buffer.append("Payment Renewal Required");
                break;
            case AUTORENEWALFAILED:
                buffer.append("Automatic Renewal Failed");
                break;
        }
        buffer.append("</b></li>");
        // The empty br element adds a blank line before the benefits list.
        buffer.append("<p><br></br><b>Pulse "); buffer.append(label); buffer.append(" allows you to:</b></p>");
        buffer.append("<li bindent=\"10\">Share profiles and customizations</li>");
        buffer.append("<li bindent=\"10\">Share workspace settings and preferences</li>");
        buffer.append("<li bindent=\"10\">Enable workspace project consistency across teams. <a href=\"");
        // The three-argument lookups fall back to an empty href when the property is unset; the
        // portal URL and label lookups below pass no fallback.
        buffer.append(PropertyServices.getStringProperty(
                "com.privavik.pulse.common.portal.freelance.smb.url",
                new SystemOverrideScope(), ""));
        buffer.append("\">Learn more...</a></li>");
        buffer.append("<li bindent=\"10\">Save hours of troubleshooting for only $6/month or save more at $60/year</li>");
        buffer.append("<p>Visit the <a href=\"");
        buffer.append(PropertyServices.getStringProperty(
                "com.privavik.pulse.common.portal.freelance.url",
                new SystemOverrideScope()));
        buffer.append("\">");
        buffer.append(PropertyServices.getStringProperty(
                "com.privavik.pulse.common.portal.freelance.label",
                new SystemOverrideScope()));
        buffer.append("</a> to learn more or to <a href=\"");
        buffer.append(PropertyServices.getStringProperty(
                "com.privavik.pulse.common.portal.freelance.purchase.url",
                new SystemOverrideScope(), ""));
        buffer.append("\">purchase</a>.</p>");
        buffer.append("</form>");

        return buffer.toString();
    }

}
