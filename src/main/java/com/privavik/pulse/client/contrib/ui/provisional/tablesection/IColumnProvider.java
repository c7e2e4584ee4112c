package com.privavik.pulse.client.contrib.ui.provisional.tablesection;

/**
 * Describes the columns of a {@link TitledTableViewer}.
 */
public interface IColumnProvider {

	/**
	 * Returns how many columns the table has.
	 */
	int getNumberOfColumns();

	/**
	 * Returns the name of the column at index, shown in the header when there is one.
	 */
	String getColumnName(int index);

	/**
	 * Returns the SWT alignment style (SWT.LEFT, SWT.CENTER, SWT.RIGHT) of the column at index.
	 */
	int getColumnStyle(int index);
}
