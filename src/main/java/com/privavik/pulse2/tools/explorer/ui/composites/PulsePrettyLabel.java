package com.privavik.pulse2.tools.explorer.ui.composites;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Shows a profile the way the catalogs do: its icon on the left, the bold title followed by the
 * italic audience text on the first line, and the wrapped description below.
 */
public class PulsePrettyLabel extends Composite {

	private Image image;
	private Font titleFont;
	private Font audienceFont;

	/**
	 * Builds the label in the given parent. The audience is shown exactly as given (callers pass
	 * e.g. " for use by developers"); a null image descriptor, audience or description leaves that
	 * part empty.
	 */
	public PulsePrettyLabel(Composite parent, FormToolkit toolkit,
			ImageDescriptor imageDescriptor, String title, String audience,
			String description) {
		super(parent, SWT.NONE);
		toolkit.adapt(this);
		if (parent.getLayout() instanceof GridLayout) {
			// Callers add the label to a one-column grid and expect it to take the full width.
			setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false,
					((GridLayout) parent.getLayout()).numColumns, 1));
		}
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 2;
		layout.horizontalSpacing = 8;
		setLayout(layout);

		Label imageLabel = toolkit.createLabel(this, "");
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.TOP, false, false, 1, 2));
		if (imageDescriptor != null) {
			image = imageDescriptor.createImage(false);
			imageLabel.setImage(image);
		}

		FontData fontData = getFont().getFontData()[0];
		titleFont = new Font(getDisplay(), fontData.getName(), fontData.getHeight() + 2, SWT.BOLD);
		audienceFont = new Font(getDisplay(), fontData.getName(), fontData.getHeight(), SWT.ITALIC);

		Composite titleLine = toolkit.createComposite(this);
		titleLine.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		GridLayout titleLayout = new GridLayout(2, false);
		titleLayout.marginWidth = 0;
		titleLayout.marginHeight = 0;
		titleLayout.horizontalSpacing = 0;
		titleLine.setLayout(titleLayout);

		Label titleLabel = toolkit.createLabel(titleLine, title == null ? "" : title);
		titleLabel.setFont(titleFont);
		titleLabel.setLayoutData(new GridData(SWT.LEFT, SWT.END, false, false));
		Label audienceLabel = toolkit.createLabel(titleLine, audience == null ? "" : audience);
		audienceLabel.setFont(audienceFont);
		audienceLabel.setLayoutData(new GridData(SWT.LEFT, SWT.END, true, false));

		Label descriptionLabel = toolkit.createLabel(this,
				description == null ? "" : description, SWT.WRAP);
		GridData descriptionData = new GridData(SWT.FILL, SWT.TOP, true, false);
		// A small width hint lets the text wrap to the width it gets instead of widening the parent.
		descriptionData.widthHint = 200;
		descriptionLabel.setLayoutData(descriptionData);

		// The image and fonts were created here, so they are released with the label.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (image != null)
					image.dispose();
				titleFont.dispose();
				audienceFont.dispose();
			}
		});
	}
}
