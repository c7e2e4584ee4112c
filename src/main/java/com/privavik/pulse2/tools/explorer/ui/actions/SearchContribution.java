package com.privavik.pulse2.tools.explorer.ui.actions;

import com.privavik.pulse2.tools.explorer.ui.ISearchableCatalog;
import com.privavik.pulse2.tools.explorer.ui.SearchUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * The search box of the explorer's banner. Every change of its text filters the catalog that is
 * active in SearchUtil; it is disabled while no catalog is shown.
 */
public class SearchContribution {

	private Text searchText;

	/**
	 * Set while the box's text is changed by updateForCatalog, so that change does not search
	 * again.
	 */
	private boolean updating = false;

	/**
	 * Creates the search box as the next cell of the banner, the given width wide. It starts
	 * disabled until a catalog registers with SearchUtil.
	 */
	public void createControl(FormToolkit toolkit, Composite banner, int width) {
		searchText = toolkit.createText(banner, "", SWT.SEARCH | SWT.ICON_SEARCH
				| SWT.ICON_CANCEL | SWT.SINGLE | SWT.BORDER);
		GridData gd = new GridData(SWT.END, SWT.CENTER, false, false);
		gd.widthHint = width;
		searchText.setLayoutData(gd);
		searchText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				if (!updating)
					SearchUtil.getInstance().search(searchText.getText());
			}
		});
		searchText.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// The cancel icon clears the box; the modify listener then shows everything again.
				if (e.detail == SWT.ICON_CANCEL)
					searchText.setText("");
				else
					SearchUtil.getInstance().search(searchText.getText());
			}
		});
		updateForCatalog(null);
	}

	/**
	 * Shows the text last searched for in the given catalog and enables the box, or clears and
	 * disables it when the catalog is null.
	 */
	public void updateForCatalog(ISearchableCatalog activeCatalog) {
		if (searchText == null || searchText.isDisposed())
			return;
		updating = true;
		try {
			if (activeCatalog == null) {
				searchText.setText("");
				searchText.setMessage(SearchUtil.DISABLED_TEXT);
				searchText.setEnabled(false);
			} else {
				String lastSearchText = activeCatalog.getLastSearchText();
				searchText.setText(lastSearchText == null ? "" : lastSearchText);
				searchText.setMessage(SearchUtil.EMPTY_TEXT);
				searchText.setEnabled(true);
			}
		} finally {
			updating = false;
		}
	}
}
