package com.privavik.pulse.client.contrib.ui.widget;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.PopupDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormText;

/**
 * A small popup below a control that shows an optional image beside a form-text help message
 * ("About this section"); it closes when it loses the focus.
 */
public class InfoPopup extends PopupDialog {

	private final Control anchor;
	private final Image image;
	private final String message;
	private final Map<String, Image> images;

	/**
	 * Creates the popup for the anchor, below which it opens. The message is FormText markup (a &lt;form&gt; document); images maps the keys its img and
	 * li tags name to their images.
	 */
	public InfoPopup(Control anchor, Image image, String message, Map<String, Image> images) {
		super(anchor.getShell(), PopupDialog.INFOPOPUP_SHELLSTYLE, true, false, false, false, false,
				null, null);
		this.anchor = anchor;
		this.image = image;
		this.message = message;
		this.images = new LinkedHashMap<String, Image>(images);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout(image != null ? 2 : 1, false);
		layout.marginWidth = 6;
		layout.marginHeight = 6;
		layout.horizontalSpacing = 10;
		composite.setLayout(layout);
		if (image != null && !image.isDisposed()) {
			Label imageLabel = new Label(composite, SWT.NONE);
			imageLabel.setImage(image);
			imageLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
		}
		FormText text = new FormText(composite, SWT.WRAP | SWT.NO_FOCUS);
		for (Map.Entry<String, Image> entry : images.entrySet()) {
			text.setImage(entry.getKey(), entry.getValue());
		}
		text.setText(message, true, false);
		GridData textData = new GridData(SWT.FILL, SWT.TOP, true, false);
		textData.widthHint = 360;
		text.setLayoutData(textData);
		return composite;
	}

	@Override
	protected Point getDefaultLocation(Point initialSize) {
		if (anchor.isDisposed()) {
			return super.getDefaultLocation(initialSize);
		}
		Point location = anchor.toDisplay(0, anchor.getSize().y);
		// Kept on the anchor's monitor: moved left when it would stick out on the right.
		Rectangle area = anchor.getMonitor().getClientArea();
		location.x = Math.max(area.x, Math.min(location.x, area.x + area.width - initialSize.x));
		return location;
	}
}
