/*
 * Tells the user that Freelance Team Edition access has already expired and has to be re-enabled
 * before the profile can be launched, supplying the base dialog's shell text, title, header
 * message and summary. Each reads the product label property again, falling back to "Freelance
 * Team Edition". The summary takes the expiry date, reason and optional reason details from the
 * UserEnablement passed in, then lists benefits and portal links drawn from further properties.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.UserEnablement;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.swt.widgets.Shell;

/**
 * Tells that the freelance access of the user has expired.
 */
public class FreelanceEnablementExpiredDialog extends FreelanceEnablementDialog {
    
    /**
     * Must be non-null by the time the dialog area is built, since determineMessage reads the
     * expiry date, reason and reason details from it.
     */
    private UserEnablement enablement;
    
    public FreelanceEnablementExpiredDialog(Shell shell, UserEnablement enablement) {
        super(shell);
        this.enablement = enablement;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);        
        String label = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", new SystemOverrideScope(), "Freelance Team Edition");
        // With the property unset this gives the window text "Freelance Team Edition Expired".
        newShell.setText(label + " Expired");
    }

    @Override
    protected String getDialogTitle() {
        String label = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", new SystemOverrideScope(), "Freelance Team Edition");
        return label + " Expired";
    }

    @Override
    protected String getDialogMessage() {
        String label = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", new SystemOverrideScope(), "Freelance Team Edition");
        // With the default label this reads "Freelance Team Edition access will be required to
        // launch this profile."
        return label + " access will be required to launch this profile.";
    }

    @Override
    protected String determineMessage() {
        String label = PropertyServices.getStringProperty("com.privavik.pulse.client.freelance.label", new SystemOverrideScope(), "Freelance Team Edition");

        // Builds FormText markup: a form root holding p paragraphs and li bullets indented 10
        // pixels through bindent.
        StringBuffer buffer = new StringBuffer();
        buffer.append("<form>");
        buffer.append("<p><b>The action will make this a "); buffer.append(label); buffer.append(" profile and your "); buffer.append(label); buffer.append(" access has expired:</b></p>");
        buffer.append("<p>To continue using this profile within Pulse, "); buffer.append("you must re-enable ");
        buffer.append(label); buffer.append(" access for your account.</p>");
        // The date goes through the base class's long date and time format.
        buffer.append("<li bindent=\"10\">Expired on: <b>"); buffer.append(getDateString(enablement.getExpiresOn())); buffer.append("</b></li>");
        buffer.append("<li bindent=\"10\">Reason: <b>");
        // Switching on a null reason throws NullPointerException, and a reason outside these three
        // cases leaves the bold Reason entry empty.
        switch (enablement.getExpiresReason()) {
            case TRIALENDED:
                buffer.append("Your Trial Has Expired");
                break;
            case RENEWALNEEDED:
                buffer.append("Payment Renewal Required");
                break;
            case AUTORENEWALFAILED:
                buffer.append("Automatic Renewal Failed");
                break;
        }
        buffer.append("</b></li>");
        String reasonDetails = enablement.getExpiresReasonDetails();
        // The details bullet is added only when there is text: both null and an empty string skip
        // it, so the list goes straight to the benefits paragraph.
        if (reasonDetails != null && reasonDetails.length() > 0) {
            buffer.append("<li bindent=\"10\">Reason details: <b>"); buffer.append(reasonDetails); buffer.append("</b></li>");
        }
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
