package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Labels of the table of software that other software requires (ClientCatalogSoftware rows):
 * column 0 the title, column 1 whom it is for.
 */
public class ImpliedSoftwareLabelProvider extends LabelProvider implements ITableLabelProvider {

	/**
	 * Creates the label provider.
	 */
	public ImpliedSoftwareLabelProvider() {
	}

	@Override
	public String getText(Object element) {
		return getColumnText(element, 0);
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (!(element instanceof ClientCatalogSoftware)) {
			return ""; //$NON-NLS-1$
		}
		ClientCatalogSoftware software = (ClientCatalogSoftware) element;
		String text = columnIndex == 1 ? software.getAudience() : software.getTitle();
		return text == null ? "" : text; //$NON-NLS-1$
	}
}
