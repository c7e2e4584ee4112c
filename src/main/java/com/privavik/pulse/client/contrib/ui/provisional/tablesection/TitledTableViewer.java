package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

import com.privavik.pulse.client.contrib.ui.widget.InfoPopup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

/**
 * A table viewer under a bold title, meant to be stacked in a
 * {@link TitledViewersScrolledComposite}. The table shows all its rows (the composite scrolls);
 * an info button beside the title opens the help message set with {@link #setInfoMessage(String)}.
 */
public class TitledTableViewer {

	private final Composite control;
	private final Label titleLabel;
	private final ImageHyperlink infoLink;
	private final TableViewer viewer;
	private String infoMessage;
	private final Map<String, Image> infoMessageImages = new LinkedHashMap<String, Image>();

	/**
	 * Creates the title and a single-selection table in parent, one column per column of the
	 * provider; headerVisible shows the column names above the rows.
	 */
	public TitledTableViewer(Composite parent, FormToolkit toolkit, IColumnProvider columnProvider, boolean headerVisible) {
		control = toolkit.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 2;
		control.setLayout(layout);

		titleLabel = toolkit.createLabel(control, ""); //$NON-NLS-1$
		titleLabel.setFont(JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT));
		titleLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		infoLink = toolkit.createImageHyperlink(control, SWT.NONE);
		infoLink.setImage(JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO));
		infoLink.setToolTipText("About this list"); //$NON-NLS-1$
		GridData infoData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		infoData.exclude = true;
		infoLink.setLayoutData(infoData);
		infoLink.setVisible(false);
		infoLink.addHyperlinkListener(new HyperlinkAdapter() {
			@Override
			public void linkActivated(HyperlinkEvent e) {
				if (infoMessage != null) {
					new InfoPopup(infoLink, null, infoMessage, infoMessageImages).open();
				}
			}
		});

		Table table = toolkit.createTable(control, SWT.SINGLE | SWT.FULL_SELECTION);
		table.setHeaderVisible(headerVisible);
		table.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
		TableLayout tableLayout = new TableLayout();
		for (int i = 0; i < columnProvider.getNumberOfColumns(); i++) {
			TableColumn column = new TableColumn(table, columnProvider.getColumnStyle(i));
			column.setText(columnProvider.getColumnName(i));
			tableLayout.addColumnData(new ColumnWeightData(1, 40, true));
		}
		table.setLayout(tableLayout);
		viewer = new TableViewer(table);
		viewer.setUseHashlookup(true);
	}

	/**
	 * Returns the composite holding the title and the table; callers set its layout data.
	 */
	public Control getControl() {
		return control;
	}

	/**
	 * Returns the table viewer.
	 */
	public TableViewer getViewer() {
		return viewer;
	}

	/**
	 * Sets the title shown above the table.
	 */
	public void setTitle(String title) {
		titleLabel.setText(title != null ? title : ""); //$NON-NLS-1$
	}

	/**
	 * Sets the content provider of the table.
	 */
	public void setContentProvider(IStructuredContentProvider contentProvider) {
		viewer.setContentProvider(contentProvider);
	}

	/**
	 * Sets the label provider; an ITableLabelProvider gives one text and image per column.
	 */
	public void setLabelProvider(IBaseLabelProvider labelProvider) {
		viewer.setLabelProvider(labelProvider);
	}

	/**
	 * Sets the sorter (any viewer comparator) of the rows.
	 */
	public void setSorter(ViewerComparator sorter) {
		viewer.setComparator(sorter);
	}

	/**
	 * Sets the input of the table.
	 */
	public void setInput(Object input) {
		viewer.setInput(input);
	}

	/**
	 * Re-reads the rows from the content provider.
	 */
	public void refresh() {
		if (!viewer.getControl().isDisposed()) {
			viewer.refresh();
		}
	}

	/**
	 * Adds a listener to the table's selection.
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.addSelectionChangedListener(listener);
	}

	/**
	 * Removes a listener from the table's selection.
	 */
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.removeSelectionChangedListener(listener);
	}

	/**
	 * Sets the help message (FormText markup, a &lt;form&gt; document) that the info button beside
	 * the title shows; the button appears once a message is set.
	 */
	public void setInfoMessage(String message) {
		this.infoMessage = message;
		boolean show = message != null;
		((GridData) infoLink.getLayoutData()).exclude = !show;
		infoLink.setVisible(show);
		control.layout(true);
	}

	/**
	 * Registers the image that the info message names by key in an img or li tag.
	 */
	public void setInfoMessageImage(String key, Image image) {
		infoMessageImages.put(key, image);
	}
}
