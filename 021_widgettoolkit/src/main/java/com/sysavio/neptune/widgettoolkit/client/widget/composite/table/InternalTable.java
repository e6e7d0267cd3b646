package com.sysavio.neptune.widgettoolkit.client.widget.composite.table;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.FeatureEvent;
import com.sysavio.neptune.widgettoolkit.client.widget.container.SimpleContainer;

import java.util.List;

/**
 * Wrapper class which exposes the package level methods of the {@link Table}
 * that are used internally by the Table Features and the Widgets created by the
 * Table Widget implementation, without making them public on the Table itself.
 */
public class InternalTable<K, R extends Record<K>> {

	/**
	 * Every method here forwards to this table, so the table's preconditions and exceptions apply
	 * unchanged, including those of package-private methods.
	 */
	private final Table<K, R> table;

	/**
	 * Hidden Constructor; creation is maintained by the Table only.
	 */
	InternalTable(Table<K, R> table) {
		this.table = table;
	}

	/**
	 * Returns the public table instance itself, so callers reach its public API as well.
	 */
	public Table<K, R> getTable() {
		return table;
	}

	/**
	 * Displays a view in the main panel.
	 */
	public void showView(Widget view, String viewName) {
		// Throws a RuntimeException if the table has not finished initialization.
		table.showView(view, viewName);
	}

	public boolean isShowingView(Widget view) {
		return table.isShowingView(view);
	}

	/**
	 * Shows the main table. If the table is currently showing another view,
	 * that view is replaced.
	 */
	public void showListView() {
		table.showListView();
	}

	public boolean isShowingListView() {
		return table.isShowingListView();
	}

	/**
	 * Shows the create form.
	 */
	public void showCreateView() {
		// Needs the Detail Feature to have been added to the table; without it the table's detail
		// handler is null and this call throws.
		table.showCreateView();
	}

	/**
	 * Shows the detail of the provided record.
	 */
	public void showDetailView(R record) {
		// Same rule as showCreateView: the Detail Feature must be installed.
		table.showDetailView(record);
	}

	/**
	 * Returns the list of currently visible columns.
	 */
	public List<Column<?, R>> getColumns() {
		return table.getColumns();
	}

	/**
	 * Returns the Widgets displayed for a given visible {@link Column}.
	 */
	public List<Widget> getWidgetsForColumn(Column<?, R> column) {
		return table.getWidgetsForColumn(column);
	}

	/**
	 * Returns the Record for which the Widget was rendered in the Table.
	 */
	public R getRecordForWidget(Widget widget) {
		return table.getRecordForWidget(widget);
	}

	/**
	 * Retrieves the record for the given key from the data provider.
	 */
	public void getRecordForKey(K key, AsyncCallback<R> callback) {
		table.getRecordForKey(key, callback);
	}

	/**
	 * Returns the Header which corresponds to a given Column
	 */
	public HorizontalPanel getHeaderWidgetForColumn(Column<?, R> column) {
		return table.getHeaderWidgetForColumn(column);
	}

	/**
	 * Returns the Label which corresponds to a given Column
	 */
	public Label getHeaderWidgetLabelForColumn(Column<?, R> column) {
		return table.getHeaderWidgetLabelForColumn(column);
	}
	
	/**
	 * Returns a reference to the pagination panel of the list view.
	 */
	 public SimpleContainer getPaginationPanel() {
		return table.getPaginationPanel();
	}

	/**
	 * Handles an update to a feature by refreshing the table data and by
	 * notifying the anchor change handlers if an anchor change is required.
	 */
	public void handleFeatureEvent(FeatureEvent featureEvent) {
		// The list data is refreshed only while the list view is showing; the anchor event fires
		// whether or not the list view is showing.
		table.handleFeatureEvent(featureEvent);
	}

}
