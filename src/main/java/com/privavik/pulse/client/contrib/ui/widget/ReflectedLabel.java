package com.privavik.pulse.client.contrib.ui.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * A one-line label that draws its text with a mirrored copy below it that fades out, like text
 * standing on a glossy surface.
 */
public class ReflectedLabel extends Canvas {

	/**
	 * Opacity (0-255) of the reflection's first row; it falls to 0 at its last row.
	 */
	private static final int REFLECTION_ALPHA = 90;

	private String text = ""; //$NON-NLS-1$
	private int reflectionHeight = -1;
	private final int alignment;

	/**
	 * Creates a left-aligned label.
	 */
	public ReflectedLabel(Composite parent) {
		this(parent, SWT.LEFT);
	}

	/**
	 * Creates a label; style SWT.CENTER or SWT.RIGHT aligns the text, anything else is left.
	 */
	public ReflectedLabel(Composite parent, int style) {
		super(parent, SWT.DOUBLE_BUFFERED);
		this.alignment = (style & SWT.CENTER) != 0 ? SWT.CENTER : (style & SWT.RIGHT) != 0 ? SWT.RIGHT : SWT.LEFT;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
	}

	/**
	 * Sets the text; null shows nothing.
	 */
	public void setText(String title) {
		checkWidget();
		this.text = title != null ? title : ""; //$NON-NLS-1$
		redraw();
	}

	/**
	 * Returns the text.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets how many pixel rows of the mirrored text are shown; by default a third of the text
	 * height.
	 */
	public void setReflectionHeight(int height) {
		checkWidget();
		this.reflectionHeight = Math.max(0, height);
		redraw();
	}

	private int getReflectionHeight(int textHeight) {
		return reflectionHeight >= 0 ? Math.min(reflectionHeight, textHeight) : textHeight / 3;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		checkWidget();
		GC gc = new GC(this);
		Point extent;
		try {
			gc.setFont(getFont());
			extent = gc.textExtent(text.length() > 0 ? text : " "); //$NON-NLS-1$
		} finally {
			gc.dispose();
		}
		int width = wHint != SWT.DEFAULT ? wHint : extent.x;
		int height = hHint != SWT.DEFAULT ? hHint : extent.y + getReflectionHeight(extent.y);
		return new Point(width, height);
	}

	private void paint(GC gc) {
		if (text.length() == 0) {
			return;
		}
		gc.setFont(getFont());
		Point extent = gc.textExtent(text);
		Rectangle area = getClientArea();
		int x = 0;
		if (alignment == SWT.CENTER) {
			x = Math.max(0, (area.width - extent.x) / 2);
		} else if (alignment == SWT.RIGHT) {
			x = Math.max(0, area.width - extent.x);
		}
		gc.setForeground(getForeground());
		gc.drawText(text, x, 0, true);

		int rows = Math.min(getReflectionHeight(extent.y), area.height - extent.y);
		if (rows <= 0 || extent.x <= 0) {
			return;
		}
		// The text is drawn once more into an image, whose rows are mirrored with a fading alpha.
		Image textImage = new Image(getDisplay(), extent.x, extent.y);
		ImageData mirrored;
		try {
			GC imageGC = new GC(textImage);
			try {
				imageGC.setFont(getFont());
				imageGC.setBackground(getBackground());
				imageGC.fillRectangle(0, 0, extent.x, extent.y);
				imageGC.setForeground(getForeground());
				imageGC.drawText(text, 0, 0, true);
			} finally {
				imageGC.dispose();
			}
			ImageData source = textImage.getImageData();
			mirrored = new ImageData(extent.x, rows, source.depth, source.palette);
			mirrored.alphaData = new byte[extent.x * rows];
			for (int row = 0; row < rows; row++) {
				int[] pixels = new int[extent.x];
				source.getPixels(0, extent.y - 1 - row, extent.x, pixels, 0);
				mirrored.setPixels(0, row, extent.x, pixels, 0);
				byte alpha = (byte) (REFLECTION_ALPHA * (rows - row) / rows);
				for (int column = 0; column < extent.x; column++) {
					mirrored.alphaData[row * extent.x + column] = alpha;
				}
			}
		} finally {
			textImage.dispose();
		}
		Image reflection = new Image(getDisplay(), mirrored);
		try {
			gc.drawImage(reflection, x, extent.y);
		} finally {
			reflection.dispose();
		}
	}
}
