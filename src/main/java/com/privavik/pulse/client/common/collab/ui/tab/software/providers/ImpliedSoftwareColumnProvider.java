package com.privavik.pulse.client.common.collab.ui.tab.software.providers;

import com.privavik.pulse.client.contrib.ui.provisional.tablesection.IColumnProvider;

import org.eclipse.swt.SWT;

/**
 * The columns of the table of software that other software requires: its title and whom it is
 * for.
 */
public class ImpliedSoftwareColumnProvider implements IColumnProvider {

	/**
	 * Creates the column provider.
	 */
	public ImpliedSoftwareColumnProvider() {
	}

	public int getNumberOfColumns() {
		return 2;
	}

	public String getColumnName(int index) {
		if (index == 1) {
			return "audience"; //$NON-NLS-1$
		}
		return "software"; //$NON-NLS-1$
	}

	public int getColumnStyle(int index) {
		return SWT.LEFT;
	}
}
