package com.sysavio.neptune.widgettoolkit.client.widget.composite.table;

import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.sysavio.neptune.widgettoolkit.client.remote.NeptuneAsyncCallback;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.CheckBox;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view.View;
import com.sysavio.neptune.widgettoolkit.client.widget.container.FlexTableContainer;
import com.sysavio.neptune.widgettoolkit.client.widget.container.HorizontalContainer;
import com.sysavio.neptune.widgettoolkit.client.widget.container.SimpleContainer;
import com.sysavio.neptune.widgettoolkit.client.widget.container.VerticalContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list view of a {@link Table}: a header row with one cell per column, one row per record
 * (each cell showing the column's view of the record), an optional check box per row, the action
 * container and the pagination panel.
 */
class TableListViewPanel<K, R extends Record<K>> extends Composite {

	/**
	 * Told each time the records shown have been reloaded.
	 */
	public static interface Listener {
		public void updated();
	}

	private final DataProvider<K, R> dataProvider;
	private final List<Listener> listeners = new ArrayList<Listener>();

	private final HorizontalContainer actionContainer = new HorizontalContainer();
	private final FlexTableContainer grid = new FlexTableContainer();
	private final SimpleContainer paginationPanel = new SimpleContainer();

	private List<Column<?, R>> columns;
	private final Map<Column<?, R>, HorizontalPanel> headerPanels = new HashMap<Column<?, R>, HorizontalPanel>();
	private final Map<Column<?, R>, Label> headerLabels = new HashMap<Column<?, R>, Label>();

	private final List<R> records = new ArrayList<R>();
	private final List<CheckBox<R>> checkBoxes = new ArrayList<CheckBox<R>>();
	private final Map<Column<?, R>, List<Widget>> columnWidgets = new HashMap<Column<?, R>, List<Widget>>();
	private final Map<Widget, R> widgetRecords = new HashMap<Widget, R>();
	private final List<View<?>> views = new ArrayList<View<?>>();

	TableListViewPanel(DataProvider<K, R> dataProvider) {
		this.dataProvider = dataProvider;

		VerticalContainer mainPanel = new VerticalContainer();
		mainPanel.setStyleName(TableConstants.STYLE_TABLE_PANEL);
		mainPanel.setWidth("100%");
		actionContainer.setSpacing(TableConstants.BUTTON_SPACING);
		grid.setStyleName(TableConstants.STYLE_TABLE_BODY);
		grid.setWidth("100%");
		mainPanel.add(actionContainer);
		mainPanel.add(grid);
		mainPanel.add(paginationPanel);
		initWidget(mainPanel);
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	/**
	 * Reloads the records from the data provider and shows them.
	 */
	public void refresh() {
		dataProvider.getRecords(new NeptuneAsyncCallback<List<R>>() {
			@Override
			public void onNeptuneFailure(Throwable caught) {
				// The records shown before stay; the application has been told of the failure.
			}

			@Override
			public void onNeptuneSuccess(List<R> result) {
				showRecords(result);
				for (Listener listener : listeners) {
					listener.updated();
				}
			}
		});
	}

	/**
	 * Removes the records shown; the header row stays.
	 */
	public void clearRecords() {
		for (View<?> view : views) {
			view.release();
		}
		views.clear();
		records.clear();
		checkBoxes.clear();
		columnWidgets.clear();
		widgetRecords.clear();
		while (grid.getRowCount() > 1) {
			grid.removeRow(grid.getRowCount() - 1);
		}
	}

	public List<R> getRecords() {
		return new ArrayList<R>(records);
	}

	/**
	 * @return the records whose check box is checked; none if the check boxes are disabled.
	 */
	public List<R> getSelectedRecords() {
		List<R> selected = new ArrayList<R>();
		for (CheckBox<R> checkBox : checkBoxes) {
			if (checkBox.getValue()) {
				selected.add(checkBox.getRecord());
			}
		}
		return selected;
	}

	public int getDataRowCount() {
		return records.size();
	}

	public HorizontalPanel getActionContainer() {
		return actionContainer;
	}

	public SimpleContainer getPaginationPanel() {
		return paginationPanel;
	}

	public List<Column<?, R>> listVisibleColumns() {
		ensureHeader();
		return columns;
	}

	/**
	 * @return the widgets shown for the column, one per record, or null if none are shown.
	 */
	public List<Widget> listWidgetsForVisibleColumn(Column<?, R> column) {
		return columnWidgets.get(column);
	}

	/**
	 * @return the record of the row holding the widget, or null if the widget is in no row.
	 */
	public R getRecordForWidget(Widget widget) {
		for (Widget current = widget; current != null; current = current.getParent()) {
			R record = widgetRecords.get(current);
			if (record != null) {
				return record;
			}
		}
		return null;
	}

	public HorizontalPanel getHeaderColPanelForColumn(Column<?, R> column) {
		ensureHeader();
		return headerPanels.get(column);
	}

	public Label getHeaderLabelForColumn(Column<?, R> column) {
		ensureHeader();
		return headerLabels.get(column);
	}

	/**
	 * Builds the header row once, from the columns of the data provider.
	 */
	private void ensureHeader() {
		if (columns != null) {
			return;
		}
		columns = new ArrayList<Column<?, R>>(dataProvider.getColumns());
		int cell = firstColumnCell();
		for (Column<?, R> column : columns) {
			HorizontalContainer panel = new HorizontalContainer();
			panel.setSpacing(TableConstants.PANEL_SPACING);
			LabelWidget label = new LabelWidget(column.getDisplayName());
			label.setStyleName(TableConstants.STYLE_HEADER_NONSORTABLE_COL_TEXT);
			panel.add(label);
			headerPanels.put(column, panel);
			headerLabels.put(column, label);
			grid.setWidget(0, cell++, panel);
		}
		grid.getRowFormatter().setStyleName(0, TableConstants.STYLE_HEADER_ROW);
	}

	private int firstColumnCell() {
		return dataProvider.isCheckboxEnabled() ? 1 : 0;
	}

	private void showRecords(List<R> result) {
		clearRecords();
		ensureHeader();
		if (result == null) {
			return;
		}
		for (Column<?, R> column : columns) {
			columnWidgets.put(column, new ArrayList<Widget>());
		}
		int row = 1;
		for (R record : result) {
			records.add(record);
			if (dataProvider.isCheckboxEnabled()) {
				CheckBox<R> checkBox = new CheckBox<R>();
				checkBox.setRecord(record);
				checkBoxes.add(checkBox);
				widgetRecords.put(checkBox, record);
				grid.setWidget(row, 0, checkBox);
			}
			int cell = firstColumnCell();
			for (Column<?, R> column : columns) {
				View<?> view = column.getView(record);
				Widget widget = view.getWidget();
				views.add(view);
				columnWidgets.get(column).add(widget);
				widgetRecords.put(widget, record);
				grid.setWidget(row, cell, widget);
				grid.getCellFormatter().setStyleName(row, cell, view.getStyleName());
				cell++;
			}
			grid.getRowFormatter().setStyleName(row,
					(row % 2 == 0) ? TableConstants.STYLE_DATA_EVEN_ROW : TableConstants.STYLE_DATA_ODD_ROW);
			row++;
		}
	}
}
