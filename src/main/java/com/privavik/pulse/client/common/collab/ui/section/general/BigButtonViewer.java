package com.privavik.pulse.client.common.collab.ui.section.general;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * A big push button with an image and a bold label, its input. An empty input disables it; the
 * layout runnable runs after the label changed so the parent can make room.
 */
public class BigButtonViewer {

	private final Button button;

	private final Font font;

	private Runnable layoutRunnable;

	private boolean enabled = true;

	/**
	 * Creates the button in the parent with the given extra style bits.
	 */
	public BigButtonViewer(Composite parent, int style, FormToolkit toolkit) {
		button = toolkit.createButton(parent, "", SWT.PUSH | style); //$NON-NLS-1$
		FontData[] data = button.getFont().getFontData();
		font = new Font(button.getDisplay(), data[0].getName(), (int) (data[0].getHeight() * 1.3),
				data[0].getStyle() | SWT.BOLD);
		button.setFont(font);
		button.addListener(SWT.Dispose, new Listener() {
			public void handleEvent(Event event) {
				font.dispose();
			}
		});
	}

	/**
	 * Returns the button.
	 */
	public Control getControl() {
		return button;
	}

	/**
	 * Sets the button's image.
	 */
	public void setImage(Image image) {
		button.setImage(image);
		layout();
	}

	/**
	 * Sets the button's label; an empty one disables the button.
	 */
	public void setInput(String text) {
		if (button.isDisposed()) {
			return;
		}
		button.setText(text == null ? "" : text); //$NON-NLS-1$
		updateEnablement();
		layout();
	}

	/**
	 * Enables or disables the button (a button without label stays disabled).
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!button.isDisposed()) {
			updateEnablement();
		}
	}

	/**
	 * Adds a listener told when the button is pressed.
	 */
	public void addSelectionListener(SelectionListener listener) {
		button.addSelectionListener(listener);
	}

	/**
	 * Sets what runs after the button's size may have changed.
	 */
	public void setLayoutRunnable(Runnable runnable) {
		this.layoutRunnable = runnable;
	}

	private void updateEnablement() {
		button.setEnabled(enabled && button.getText().length() > 0);
	}

	private void layout() {
		if (layoutRunnable != null) {
			layoutRunnable.run();
		}
	}
}
