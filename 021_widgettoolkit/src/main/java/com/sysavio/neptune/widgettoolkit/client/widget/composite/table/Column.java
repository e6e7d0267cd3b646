package com.sysavio.neptune.widgettoolkit.client.widget.composite.table;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view.View;

/**
 * A Column in the Table Widget.
 * 
 * <p>
 * A column supports the display/view of values for each Record displayed in the
 * column. The Columns are provided by the {@link DataProvider}.
 * </p>
 * 
 * <p>
 * The view of data in the column is customizable. Each {@link View} is
 * responsible for displaying the values of a single Record.
 * </p>
 */
public interface Column<A, R extends Record<?>> {

	/**
	 * Returns a unique name that is used to identify this column to the {@link DataProvider}
	 * implementation. 
	 */
	public String getName();
	
	/**
	 * Returns a display name used when the column is displayed in the table header. 
	 * 
	 * <p>
	 * This name is not guaranteed to be unique; {@link #getName()} is the unique identifier
	 * for the column.
	 * </p>
	 */
	public String getDisplayName();
	
	/**
	 * Returns a view for rendering a table data cell for the given record. This View
	 * must be fully initialized and ready for display.
	 */
	public View<A> getView(R record);
}
