package com.privavik.pulse.client.common.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Tree viewer that draws its rows itself when its label provider is a PrettyTreeLabelProvider:
 * the element's image, its title and subtitle on the first line, its description on the lines
 * below, and the element's action image at the right end. Clicking the action image runs the
 * action for that element.
 */
public class PrettyTreeViewer extends TreeViewer {

	private static final int GAP = 6;

	private static final int MARGIN = 2;

	private static final String ELLIPSIS = "..."; //$NON-NLS-1$

	/**
	 * The item under the mouse pointer, whose action image shows; may be null.
	 */
	private TreeItem hotItem;

	/**
	 * Creates the viewer with a new tree of the given style (full-row selection is added).
	 */
	public PrettyTreeViewer(Composite parent, int style) {
		super(parent, style | SWT.FULL_SELECTION);
		Tree tree = getTree();
		Listener painter = new Listener() {
			public void handleEvent(Event event) {
				PrettyTreeLabelProvider provider = getPrettyLabelProvider();
				if (provider == null || !(event.item instanceof TreeItem)) {
					return;
				}
				switch (event.type) {
				case SWT.MeasureItem:
					measure(provider, event);
					break;
				case SWT.EraseItem:
					// the row's text is drawn in PaintItem
					event.detail &= ~SWT.FOREGROUND;
					break;
				case SWT.PaintItem:
					paint(provider, event);
					break;
				default:
					break;
				}
			}
		};
		tree.addListener(SWT.MeasureItem, painter);
		tree.addListener(SWT.EraseItem, painter);
		tree.addListener(SWT.PaintItem, painter);
		tree.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent(Event event) {
				TreeItem item = getTree().getItem(new Point(event.x, event.y));
				if (item != hotItem) {
					hotItem = item;
					getTree().redraw();
				}
			}
		});
		tree.addListener(SWT.MouseExit, new Listener() {
			public void handleEvent(Event event) {
				if (hotItem != null) {
					hotItem = null;
					getTree().redraw();
				}
			}
		});
		tree.addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				if (event.button == 1) {
					runActionAt(event.x, event.y);
				}
			}
		});
	}

	/**
	 * Returns the label provider when it is a PrettyTreeLabelProvider, otherwise null.
	 */
	private PrettyTreeLabelProvider getPrettyLabelProvider() {
		IBaseLabelProvider provider = getLabelProvider();
		if (provider instanceof PrettyTreeLabelProvider) {
			return (PrettyTreeLabelProvider) provider;
		}
		return null;
	}

	private void measure(PrettyTreeLabelProvider provider, Event event) {
		Object element = event.item.getData();
		event.height = Math.max(event.height, provider.getHeightHint() + 2 * MARGIN);
		GC gc = event.gc;
		Font old = gc.getFont();
		gc.setFont(fontOr(provider.getTitleFont(element), old));
		int width = provider.getDefaultImageSize().x + GAP + gc.textExtent(text(provider.getTitle(element))).x;
		gc.setFont(fontOr(provider.getSubtitleFont(element), old));
		width += gc.textExtent(text(provider.getSubtitle(element))).x;
		gc.setFont(old);
		event.width = Math.max(event.width, width);
	}

	private void paint(PrettyTreeLabelProvider provider, Event event) {
		TreeItem item = (TreeItem) event.item;
		Object element = item.getData();
		GC gc = event.gc;
		Font oldFont = gc.getFont();
		Color oldForeground = gc.getForeground();
		boolean selected = (event.detail & SWT.SELECTED) != 0;
		Rectangle client = getTree().getClientArea();
		int x = event.x + MARGIN;
		int top = event.y + MARGIN;
		int height = event.height - 2 * MARGIN;

		if (selected) {
			gc.setForeground(getTree().getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION_TEXT));
		} else {
			Color foreground = provider.getForeground(element);
			if (foreground != null) {
				gc.setForeground(foreground);
			}
		}

		// image, centred in the kept image area
		Point imageArea = provider.getDefaultImageSize();
		Image image = provider.getImage(element);
		if (image != null && !image.isDisposed()) {
			Rectangle bounds = image.getBounds();
			int w = Math.min(bounds.width, imageArea.x);
			int h = Math.min(bounds.height, height);
			gc.drawImage(image, 0, 0, bounds.width, bounds.height, x + (imageArea.x - w) / 2, top + (height - h) / 2, w, h);
		}
		int textX = x + imageArea.x + GAP;

		// action image at the right end
		int textRight = client.x + client.width - MARGIN;
		Rectangle actionBounds = getActionBounds(provider, item, element);
		if (actionBounds != null) {
			gc.drawImage(provider.getActionImage(element), actionBounds.x, actionBounds.y);
			textRight = actionBounds.x - GAP;
		}
		int textWidth = Math.max(0, textRight - textX);

		String title = text(provider.getTitle(element));
		String subtitle = text(provider.getSubtitle(element));
		String description = text(provider.getDescription(element));

		gc.setFont(fontOr(provider.getTitleFont(element), oldFont));
		int titleHeight = gc.getFontMetrics().getHeight();
		String shownTitle = shorten(gc, title, textWidth);
		int titleWidth = gc.textExtent(shownTitle).x;
		gc.setFont(fontOr(provider.getSubtitleFont(element), oldFont));
		int subtitleHeight = gc.getFontMetrics().getHeight();
		int lineHeight = Math.max(titleHeight, subtitleHeight);

		int lineY = top;
		if (description.length() == 0) {
			// a lone title line is centred
			lineY = top + (height - lineHeight) / 2;
		}
		gc.setFont(fontOr(provider.getTitleFont(element), oldFont));
		gc.drawText(shownTitle, textX, lineY + lineHeight - titleHeight, true);
		if (subtitle.length() > 0 && titleWidth < textWidth) {
			gc.setFont(fontOr(provider.getSubtitleFont(element), oldFont));
			gc.drawText(shorten(gc, subtitle, textWidth - titleWidth), textX + titleWidth,
					lineY + lineHeight - subtitleHeight, true);
		}

		if (description.length() > 0) {
			gc.setFont(fontOr(provider.getDescriptionFont(element), oldFont));
			int descriptionHeight = gc.getFontMetrics().getHeight();
			int y = top + lineHeight + MARGIN;
			String[] words = description.replace('\n', ' ').split(" "); //$NON-NLS-1$
			int next = 0;
			while (next < words.length && y + descriptionHeight <= top + height) {
				boolean lastLine = y + 2 * descriptionHeight > top + height;
				StringBuilder line = new StringBuilder();
				while (next < words.length) {
					String candidate = line.length() == 0 ? words[next] : line + " " + words[next]; //$NON-NLS-1$
					if (line.length() > 0 && gc.textExtent(candidate).x > textWidth) {
						break;
					}
					line.setLength(0);
					line.append(candidate);
					next++;
				}
				String shown = line.toString();
				if (lastLine && next < words.length) {
					// more words follow than fit: the last line says so
					shown = shorten(gc, shown + ELLIPSIS, textWidth);
				} else {
					shown = shorten(gc, shown, textWidth);
				}
				gc.drawText(shown, textX, y, true);
				y += descriptionHeight;
			}
		}
		gc.setFont(oldFont);
		gc.setForeground(oldForeground);
	}

	/**
	 * Returns where the element's action image is drawn in its row, or null when the row shows
	 * none: there is no enabled action, or the row is neither selected, pointed at, nor one that
	 * always shows it.
	 */
	private Rectangle getActionBounds(PrettyTreeLabelProvider provider, TreeItem item, Object element) {
		Image actionImage = provider.getActionImage(element);
		if (actionImage == null || actionImage.isDisposed() || !provider.actionIsEnabled(element)) {
			return null;
		}
		boolean selected = false;
		for (TreeItem selectedItem : getTree().getSelection()) {
			if (selectedItem == item) {
				selected = true;
			}
		}
		if (!selected && item != hotItem && !provider.shouldAlwaysDisplayAction(element)) {
			return null;
		}
		Rectangle row = item.getBounds();
		Rectangle client = getTree().getClientArea();
		Rectangle bounds = actionImage.getBounds();
		return new Rectangle(client.x + client.width - MARGIN - bounds.width, row.y + (row.height - bounds.height) / 2,
				bounds.width, bounds.height);
	}

	/**
	 * Runs the action of the row at the point when the point is on its action image; the action
	 * first gets the row's element as its selection.
	 */
	private void runActionAt(int x, int y) {
		PrettyTreeLabelProvider provider = getPrettyLabelProvider();
		if (provider == null) {
			return;
		}
		TreeItem item = getTree().getItem(new Point(x, y));
		if (item == null) {
			return;
		}
		Object element = item.getData();
		Rectangle bounds = getActionBounds(provider, item, element);
		if (bounds == null || !bounds.contains(x, y)) {
			return;
		}
		IAction action = provider.getAction(element);
		if (action == null) {
			return;
		}
		StructuredSelection selection = new StructuredSelection(element);
		if (action instanceof ISelectionChangedListener) {
			((ISelectionChangedListener) action).selectionChanged(new SelectionChangedEvent(this, selection));
		}
		if (action.isEnabled()) {
			action.run();
		}
	}

	private static Font fontOr(Font font, Font fallback) {
		return font != null ? font : fallback;
	}

	private static String text(String text) {
		return text == null ? "" : text; //$NON-NLS-1$
	}

	/**
	 * Cuts the text to the width, ending it with "..." when it was cut.
	 */
	private static String shorten(GC gc, String text, int width) {
		if (gc.textExtent(text).x <= width) {
			return text;
		}
		int end = text.length();
		while (end > 0 && gc.textExtent(text.substring(0, end) + ELLIPSIS).x > width) {
			end--;
		}
		return end == 0 ? "" : text.substring(0, end) + ELLIPSIS; //$NON-NLS-1$
	}
}
