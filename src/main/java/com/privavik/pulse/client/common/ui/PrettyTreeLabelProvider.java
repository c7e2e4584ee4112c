package com.privavik.pulse.client.common.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * Label provider of a PrettyTreeViewer: each row shows an image, a title followed by a subtitle,
 * a description below them, and optionally an action image at its right end that runs an action
 * when clicked. The plain text of a row (used for sorting and searching) is its title.
 */
public abstract class PrettyTreeLabelProvider extends ColumnLabelProvider {

	/**
	 * Creates the label provider.
	 */
	public PrettyTreeLabelProvider() {
	}

	/**
	 * Returns the title of the element; "" for none.
	 */
	public abstract String getTitle(Object element);

	/**
	 * Returns the font of the title; null for the tree's font.
	 */
	public abstract Font getTitleFont(Object element);

	/**
	 * Returns the text shown right after the title; "" for none.
	 */
	public abstract String getSubtitle(Object element);

	/**
	 * Returns the font of the subtitle; null for the tree's font.
	 */
	public abstract Font getSubtitleFont(Object element);

	/**
	 * Returns the text shown below the title; "" for none.
	 */
	public abstract String getDescription(Object element);

	/**
	 * Returns the font of the description; null for the tree's font.
	 */
	public abstract Font getDescriptionFont(Object element);

	/**
	 * Returns the height of a row in pixels.
	 */
	public abstract int getHeightHint();

	/**
	 * Returns the size of the area kept for a row's image.
	 */
	public abstract Point getDefaultImageSize();

	/**
	 * Tells whether the element's action image shows on every row, not only on the selected or
	 * pointed at one.
	 */
	public abstract boolean shouldAlwaysDisplayAction(Object element);

	/**
	 * Tells whether the element's action may run.
	 */
	public abstract boolean actionIsEnabled(Object element);

	/**
	 * Returns the image of the element's action; null for no action image.
	 */
	public abstract Image getActionImage(Object element);

	/**
	 * Returns the action the element's action image runs; null for none.
	 */
	public abstract IAction getAction(Object element);

	/**
	 * Returns the title as the element's text.
	 */
	@Override
	public String getText(Object element) {
		String title = getTitle(element);
		return title == null ? "" : title; //$NON-NLS-1$
	}

	/**
	 * Returns the title font as the element's font.
	 */
	@Override
	public Font getFont(Object element) {
		return getTitleFont(element);
	}
}
