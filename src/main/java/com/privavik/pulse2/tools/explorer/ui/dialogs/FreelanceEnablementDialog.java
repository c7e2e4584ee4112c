/*
 * Lays out the shared shape of the freelance prompts: a title area with a logo, a scrollable
 * form-text summary and a yes/no question under a separator, leaving title, header message and
 * summary markup to subclasses through three abstract methods. Yes and No are routed to okPressed
 * and cancelPressed, so callers get the usual OK or CANCEL return code from open. The abstract
 * methods are called while the dialog area is built, so fields a subclass sets in its constructor
 * are already set by then. Subclasses format dates with getDateString.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.common.ui.BrowserServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.ScrolledFormText;

/**
 * Base Freelance Enablement dialog.
 */
public abstract class FreelanceEnablementDialog extends TitleAreaDialog {

    /**
     * Long date and long time style in the default locale, created once per dialog and used only
     * by getDateString.
     */
    private DateFormat format;
    
    public FreelanceEnablementDialog(Shell shell) {
        super(shell);

        setShellStyle(getShellStyle() | SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);

        format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
    }

    /**
     * Creates the customized buttons needed
     * 
     * @param parent The parent composite
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // YES is the default button, so Enter answers yes.
        createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true);
        createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);

        // title, message and image
        setTitle(getDialogTitle());
        setMessage(getDialogMessage());        
        // The logo is looked up through the activator under a fixed image key with a system
        // override scope.
        setTitleImage(PulseExplorerActivator.getImage(
                new SystemOverrideScope(),
                "com.privavik.pulse.explorer.image.freelance.logo"));

        // content area
        Composite comp = new Composite(composite, SWT.NONE);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout(1, false);
        layout.verticalSpacing = 8;
        layout.marginHeight = 8;
        layout.marginWidth = 8;
        comp.setLayout(layout);

        // summary
        ScrolledFormText messageText = new ScrolledFormText(comp, SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER, true);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Asks for an initial height of 220 pixels for the summary, which still grows with the
        // dialog because both fill flags are set.
        data.heightHint = 220;
        messageText.getFormText().marginHeight = 4;
        messageText.getFormText().marginWidth = 8;
        messageText.setLayoutData(data);
        // An SWT Color holds an operating system resource that has to be disposed explicitly, so
        // the listener frees it together with the text widget.
        final Color white = new Color(messageText.getDisplay(), 255, 255, 255);
        messageText.setBackground(white);
        messageText.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                white.dispose();
            }
        });
        // The subclass's summary markup is shown here; it is built fresh each time the dialog area
        // is created.
        messageText.setText(determineMessage());
        // Clicks on the summary's hyperlinks are handed to a BrowserServices listener.
        messageText.getFormText().addHyperlinkListener(new BrowserServices());

        // label
        Label indentLabel = new Label(comp, SWT.SEPARATOR | SWT.HORIZONTAL);
        // A horizontal separator between the summary and the question below it.
        indentLabel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        Label label = new Label(comp, SWT.WRAP);
        label.setText("Take advantage of Pulse Freelance Team Edition?");
        data = new GridData(SWT.CENTER, SWT.CENTER, true, false);
        data.verticalIndent = 5;
        label.setLayoutData(data);

        return composite;
    }

    protected abstract String determineMessage();

    protected abstract String getDialogTitle();

    protected abstract String getDialogMessage();
    
    protected String getDateString(Date date) {
        return format.format(date);        
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // YES closes through okPressed and NO through cancelPressed; any other button id gets the
        // default handling.
        if (IDialogConstants.YES_ID == buttonId) {
            okPressed();
        } else if (IDialogConstants.NO_ID == buttonId) {
            cancelPressed();
        } else {
            super.buttonPressed(buttonId);
        }
    }

    @Override
    protected Point getInitialSize() {
        return new Point(475, 475);
    }
    
}
