package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.SharedScrolledComposite;

/**
 * A scrolled area that stacks {@link TitledTableViewer}s one below the other. Its content composite
 * ({@link #getContent()}) is the parent for the viewers; input, refresh, selection listeners and
 * the context menu apply to every viewer added with {@link #addTitledSection(TitledTableViewer)}.
 */
public class TitledViewersScrolledComposite extends ScrolledComposite {

	private final List<TitledTableViewer> viewers = new ArrayList<TitledTableViewer>();
	private final List<ISelectionChangedListener> selectionListeners = new ArrayList<ISelectionChangedListener>();

	/**
	 * Creates the scrolled area and its content composite in parent.
	 */
	public TitledViewersScrolledComposite(Composite parent, FormToolkit toolkit) {
		super(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		toolkit.adapt(this);
		setExpandHorizontal(true);
		setExpandVertical(true);
		Composite content = toolkit.createComposite(this, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 2;
		layout.marginHeight = 2;
		layout.verticalSpacing = 8;
		content.setLayout(layout);
		setContent(content);
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				updateMinSize();
			}
		});
	}

	/**
	 * Adds a viewer created in the content composite; the selection listeners and menu given so
	 * far are attached to it.
	 */
	public void addTitledSection(TitledTableViewer viewer) {
		viewers.add(viewer);
		for (ISelectionChangedListener listener : selectionListeners) {
			viewer.addSelectionChangedListener(listener);
		}
		if (getMenu() != null) {
			viewer.getViewer().getControl().setMenu(getMenu());
		}
		layoutChildren();
	}

	/**
	 * Adds a listener to the selection of every viewer, present and future.
	 */
	public void addSelectionListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
		for (TitledTableViewer viewer : viewers) {
			viewer.addSelectionChangedListener(listener);
		}
	}

	/**
	 * Sets the same input on every viewer and lays the area out again.
	 */
	public void setInput(Object input) {
		for (TitledTableViewer viewer : viewers) {
			viewer.setInput(input);
		}
		layoutChildren();
	}

	/**
	 * Refreshes every viewer and lays the area out again; does nothing once disposed.
	 */
	public void refresh() {
		if (isDisposed()) {
			return;
		}
		for (TitledTableViewer viewer : viewers) {
			viewer.refresh();
		}
		layoutChildren();
	}

	/**
	 * Selects the elements in the first viewer that shows them, revealing them; the viewer's
	 * selection listeners are notified.
	 */
	public void setSelection(StructuredSelection selection) {
		for (TitledTableViewer viewer : viewers) {
			viewer.getViewer().setSelection(selection, true);
			if (!viewer.getViewer().getSelection().isEmpty()) {
				return;
			}
		}
	}

	/**
	 * Sets the context menu on the area and on every viewer's table.
	 */
	@Override
	public void setMenu(Menu menu) {
		super.setMenu(menu);
		if (getContent() != null) {
			getContent().setMenu(menu);
		}
		for (TitledTableViewer viewer : viewers) {
			viewer.getViewer().getControl().setMenu(menu);
		}
	}

	/**
	 * Lays the viewers out again after their rows changed, updates the scrolled size and lets the
	 * form around the area reflow to the new size; once more after the pending events, when the
	 * tables know the height of their new rows.
	 */
	public void layoutChildren() {
		if (isDisposed()) {
			return;
		}
		((Composite) getContent()).layout(true, true);
		updateMinSize();
		getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (isDisposed()) {
					return;
				}
				((Composite) getContent()).layout(true, true);
				updateMinSize();
				for (Composite parent = getParent(); parent != null; parent = parent.getParent()) {
					if (parent instanceof SharedScrolledComposite) {
						((SharedScrolledComposite) parent).reflow(true);
						break;
					}
				}
			}
		});
	}

	private void updateMinSize() {
		if (getContent() == null || getContent().isDisposed()) {
			return;
		}
		int width = getClientArea().width;
		Point size = getContent().computeSize(width > 0 ? width : SWT.DEFAULT, SWT.DEFAULT);
		setMinSize(size);
	}
}
