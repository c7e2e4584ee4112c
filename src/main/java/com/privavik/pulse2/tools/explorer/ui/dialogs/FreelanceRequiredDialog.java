package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.BrowserServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormText;

/**
 * A modal dialog indicating that the feature requires that freelance is
 * enabled.
 */
public class FreelanceRequiredDialog extends MessageDialog {

    /**
     * Shows the dialog to the user with the given information
     * 
     * @param parentShell the parent shell to use
     */
    public static void open(Shell parentShell) {
        // Same property key and default as the upsell dialog; the title is built the same way,
        // "<label> Required".
        String freeelanceLabel = PropertyServices
        .getStringProperty(
                "com.privavik.pulse.client.freelance.label",
                new SystemOverrideScope(),
                "Freelance Team Edition");
        
        //Build heading and message
        String title = freeelanceLabel + " Required";
        // Example with the default label: "This feature requires full Freelance Team Edition
        // access (no trials)."
        String message = "This feature requires full " + freeelanceLabel +" access (no trials).";
		new FreelanceRequiredDialog(parentShell, title, message).open();
    }
    
    /**
     * Constructs the dialog using the title and message
     * 
     * @param shell the parent shell to use
     * @param title the title to use
     * @param message the message to use
     */
    private FreelanceRequiredDialog(Shell shell, String title, String message) {
        // The constructor is private, so open() is the only entry point. A null image means the
        // INFORMATION type's icon, and the single OK button is the default at index 0.
        super(shell, title, null, message, INFORMATION, new String[] { IDialogConstants.OK_LABEL }, 0);
    }

    /**
     * @see org.eclipse.jface.dialogs.MessageDialog#createCustomArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createCustomArea(Composite parent) {
        // Zero outer margins keep the extra text flush with the dialog layout except for the fixed
        // left margin below.
        Composite additionalMessagePane = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginLeft = 41;
        additionalMessagePane.setLayout(layout);
        
        // Wrapping is allowed, and the row grabs horizontal space but not vertical space.
        FormText text = new FormText(additionalMessagePane, SWT.WRAP | Window.getDefaultOrientation());
    	text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        StringBuffer message = new StringBuffer();
        message.append("<form><p>You can go to the Pulse portal ("); //$NON-NLS-1$
        message.append("<a href=\""); //$NON-NLS-1$
        // Both portal lookups pass null as their default, so the link depends on the properties
        // being set.
        message.append(PropertyServices.getProperty(
				"com.privavik.pulse.common.portal.server.url", new SystemOverrideScope(),
				null));
        message.append("\">"); //$NON-NLS-1$
        message.append(PropertyServices.getProperty(
				"com.privavik.pulse.common.portal.server.label", new SystemOverrideScope(),
				null));
        message.append("</a>) for more information.</p></form>"); //$NON-NLS-1$
        // Tags are parsed, but bare URLs in the text are not turned into links.
        text.setText(message.toString(), true, false);
        // Link activation is delegated to BrowserServices; without a listener the link would do
        // nothing.
        text.addHyperlinkListener(new BrowserServices());
        
        return additionalMessagePane;
    }
}
