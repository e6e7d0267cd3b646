package com.sysavio.neptune.widgettoolkit.client.widget.composite.table;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * The interface for providing data for the {@link Table} Widget.
 *
 * <p>An implementation of this interface must be provided to the {@link Table} 
 * Widget upon construction of the {@link Table} Widget.
 * </p>
 * 
 * <p>
 * The {@link Table} Widget calls a {@link DataProvider} to retrieve the columns
 * and records to display.
 * </p>
 */
public interface DataProvider<K, R extends Record<K>> {

	/**
	 * Initializes this data provider.
	 * 
	 * @param callback the callback to notify after initialization
	 * is complete.
	 */
	public void initialize(AsyncCallback<Void> callback);
	
	/**
	 * Returns a list of Columns supported by this provider. 
	 */
	public List<Column<?, R>> getColumns();

	/**
	 * Returns a list of Records in accordance with the current feature set of the table.
	 */
	public void getRecords(AsyncCallback<List<R>> callback);

	/**
	 * Returns the record identified by the provided key.
	 */
	public void getRecord(K id, AsyncCallback<R> callback);

	/**
	 * Indicates whether or not the Table Widget should show the total number of
	 * Records available.
	 */
	public boolean isRecordCountEnabled();
	
	 /**
	  * Indicates whether or not the Table Widget should display Checkboxes to handle
	  * multiple Record selection.
	  */
	public boolean isCheckboxEnabled();

}
