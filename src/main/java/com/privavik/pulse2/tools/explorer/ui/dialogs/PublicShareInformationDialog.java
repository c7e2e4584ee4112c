/*
 * Shows a public share URL and an HTML snippet for embedding it, each next to a toolbar button
 * that copies that value to the system clipboard as text. The title, message, URL and HTML come in
 * through the constructor. Null is replaced by an empty string wherever a value is shown or
 * copied. The only button is Close, which ends the dialog with a CANCEL return code. A bold font
 * created for the URL text is disposed together with that widget.
 */
package com.privavik.pulse2.tools.explorer.ui.dialogs;

import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import com.privavik.pulse2.tools.explorer.ui.PulseExplorerActivator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.forms.widgets.FormText;

public class PublicShareInformationDialog extends TitleAreaDialog {
	private String title;
	private String message;
	private String url;
	private String html;
	private FormText urlFormText;
	private StyledText htmlText;

	public PublicShareInformationDialog(Shell parent, String title, String message, String url, String html) {
		super(parent);
		// Adds full title-bar trim so the dialog can be resized.
		setShellStyle(getShellStyle() | SWT.SHELL_TRIM);
		this.title = title;
		this.message = message;
		this.url = url;
		this.html = html;
	}
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title == null ? "" : title);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected Control createDialogArea(final Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		
		setTitle(title == null ? "" : title);
		setMessage(message == null ? "" : message);
		
		// Unless the private-label boolean property reads true, the title area shows the logo
		// image.
		if (!PropertyServices.getBooleanProperty("com.privavik.pulse.common.running.privatelabel", new SystemOverrideScope(), false)) {
			setTitleImage(PulseExplorerActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.explorer.image.freelance.logo"));
		}
		
		Composite layoutHolder = new Composite(composite, SWT.NONE);
		layoutHolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Three columns: label, value, copy toolbar.
		layoutHolder.setLayout(new GridLayout(3, false));
		
		Label urlLabel = new Label(layoutHolder, SWT.NONE);
		urlLabel.setText("URL:");
		urlLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		urlFormText = new FormText(layoutHolder, SWT.NONE);
		// With tag parsing and URL expansion both off, FormText shows the URL as literal text, not
		// markup or a link.
		urlFormText.setText(url == null ? "" : url, false, false);
		// Builds a bold copy of the widget's first font data entry. This Font is an OS resource
		// owned here, so the dispose listener frees it when the URL widget goes away.
		FontData fontData = urlFormText.getFont().getFontData()[0];
		Font font = new Font(parent.getDisplay(), fontData.getName(), fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
		urlFormText.setFont(font);
		urlFormText.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				font.dispose();
			}
		});
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// A small width hint keeps a long URL from widening the dialog, while grabbing extra space
		// still lets the text fill the row.
		gd.widthHint = 100;
		urlFormText.setLayoutData(gd);
		
		ToolBar urlToolbar = new ToolBar(layoutHolder, SWT.FLAT);
		urlToolbar.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
		ISharedImages sharedImages = PulseExplorerActivator.getDefault().getWorkbench().getSharedImages();
		ToolItem toolItem = new ToolItem(urlToolbar, SWT.NONE);
		toolItem.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_COPY));
		toolItem.setToolTipText("Copy to Clipboard");
		toolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyUrlToClipboard();
			}
		});
		
		Label htmlLabel = new Label(layoutHolder, SWT.NONE);
		htmlLabel.setText("HTML to embed in your own pages:");
		// Spans all three columns, so the snippet starts on a row of its own.
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 3, 1);
		gd.verticalIndent = 3;
		htmlLabel.setLayoutData(gd);
		
		htmlText = new StyledText(layoutHolder, SWT.MULTI | SWT.READ_ONLY | SWT.H_SCROLL | SWT.BORDER);
		htmlText.setText(html == null ? "" : html);
		// Spans the label and value columns, so the copy toolbar falls in the third column, as in
		// the URL row.
		gd = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd.horizontalIndent = 5;
		gd.heightHint = 50;
		gd.widthHint = 100;
		htmlText.setLayoutData(gd);
		
		ToolBar htmlToolbar = new ToolBar(layoutHolder, SWT.FLAT);
		htmlToolbar.setLayoutData(new GridData(SWT.CENTER, SWT.FILL, false, false));
		toolItem = new ToolItem(htmlToolbar, SWT.NONE);
		toolItem.setImage(sharedImages.getImage(ISharedImages.IMG_TOOL_COPY));
		toolItem.setToolTipText("Copy to Clipboard");
		toolItem.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				copyHtmlToClipboard();
			}
		});

		return composite;
	}
	
	protected void copyUrlToClipboard() {
		copyToClipboard(url);
	}
	
	protected void copyHtmlToClipboard() {
		copyToClipboard(html);
	}

	/**
	 * Opens a clipboard on the current display, sets the value as text, then disposes the
	 * clipboard; the copied data stays on the system clipboard. Display.getCurrent is null off the
	 * UI thread, so this must run there, as the toolbar listeners do.
	 */
	private void copyToClipboard(String value) {
		final Clipboard cb = new Clipboard(Display.getCurrent());
		TextTransfer textTransfer = TextTransfer.getInstance();
		Transfer[] transfers = new Transfer[] { textTransfer };
		Object[] data = new Object[] { value == null ? "" : value };
		cb.setContents(data, transfers);
		cb.dispose();
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if (IDialogConstants.CLOSE_ID == buttonId) {
			setReturnCode(Window.CANCEL);
			close();
			return;
		}
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 650 by 275 pixels instead of the computed size; the shell stays
		// resizable.
		return new Point(650, 275);
	}

}
