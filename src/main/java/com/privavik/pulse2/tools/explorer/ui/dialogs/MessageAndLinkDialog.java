package com.privavik.pulse2.tools.explorer.ui.dialogs;

import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * A special Pulse message dialog that contains a link which closes the dialog and runs an action.
 */
public class MessageAndLinkDialog extends MessageDialog {

    /**
     * May be null; it is then shown as empty text.
     */
    private final String linkText;

    /**
     * Protected so subclasses can read it; a null runnable makes the link inert.
     */
    protected final ISafeRunnable linkRunnable;

    /**
     * Constructs a message and link dialog.
     * 
     * @param parentShell the parent shell used to open the dialog
     * @param title the dialog title
     * @param image the image to be used in the dialog, or <code>null</code> for the default image
     * @param message the message to be displayed by the dialog
     * @param dialogImageType one of the following values:
     *            <ul>
     *               <li><code>MessageDialog.NONE</code> for a dialog with no image</li>
     *               <li><code>MessageDialog.ERROR</code> for a dialog with an error image</li>
     *               <li><code>MessageDialog.INFORMATION</code> for a dialog with an information image
     *            </li>
     *               <li><code>MessageDialog.QUESTION </code> for a dialog with a question image</li>
     *               <li><code>MessageDialog.WARNING</code> for a dialog with a warning image</li>
     *            </ul>
     * @param dialogButtonLabels an array of labels for the buttons in the button bar
     * @param defaultIndex the index in the button label array of the default button
     * @param linkText the text to be used
     * @param linkRunnable the runnable to be executed when the link is clicked
     */
    public MessageAndLinkDialog(Shell parentShell, String title,
            Image image, String message, int dialogImageType,
            String[] dialogButtonLabels, int defaultIndex, String linkText,
            ISafeRunnable linkRunnable) {
        super(parentShell, title, image, message, dialogImageType,
                dialogButtonLabels, defaultIndex);
        this.linkText = linkText;
        this.linkRunnable = linkRunnable;
    }

    @Override
    protected Control createCustomArea(Composite parent) {
        Composite linkComposite = new Composite(parent, SWT.NONE);
        linkComposite.setLayout(new GridLayout());

        Hyperlink hyperlink = new Hyperlink(linkComposite, SWT.NONE);
        GridData gridData = new GridData(SWT.LEFT, SWT.BOTTOM, false, false);
        // The indent lines the link up with the message text after the image. Example: a
        // 32-pixel-wide image gives an indent of 37.
        gridData.horizontalIndent = getImage().getBounds().width + 5;
        hyperlink.setLayoutData(gridData);
        hyperlink.setText(linkText != null ? linkText : ""); //$NON-NLS-1$
        hyperlink.setUnderlined(true);

        // The link color is fixed to system blue instead of following the theme.
        hyperlink.setForeground(parent.getDisplay().getSystemColor(
                SWT.COLOR_BLUE));

        hyperlink.addHyperlinkListener(new HyperlinkAdapter() {

            @Override
            public void linkActivated(HyperlinkEvent e) {
                // With no runnable, clicking neither closes the dialog nor does anything else.
                if (linkRunnable != null) {
                    // The dialog closes first, so the runnable runs after this window is gone and
                    // may open its own UI without this dialog in front.
                    close();
                    // SafeRunner catches and logs exceptions thrown by the runnable, so they do
                    // not escape the link listener.
                    SafeRunner.run(linkRunnable);
                }
            }
        });
        return linkComposite;
    }
    
    /**
     * All three factory methods show a single OK button and return the result of open().
     */
    public static int openInfo(Shell parent, String title, String message,
            String linkText, ISafeRunnable runnable) {
        MessageAndLinkDialog dialog = new MessageAndLinkDialog(parent,
                title, null, message, INFORMATION,
                new String[] { IDialogConstants.OK_LABEL }, 0,
                linkText, runnable);
        return dialog.open();
    }
    
    public static int openError(Shell parent, String title, String message,
            String linkText, ISafeRunnable runnable) {
        MessageAndLinkDialog dialog = new MessageAndLinkDialog(parent, title,
                null, message, ERROR,
                new String[] { IDialogConstants.OK_LABEL }, 0, linkText,
                runnable);
        return dialog.open();
    }

    public static int openWarning(Shell parent, String title, String message,
            String linkText, ISafeRunnable runnable) {
        MessageAndLinkDialog dialog = new MessageAndLinkDialog(parent, title,
                null, message, WARNING,
                new String[] { IDialogConstants.OK_LABEL }, 0, linkText,
                runnable);
        return dialog.open();
    }

}
