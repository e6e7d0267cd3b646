/*
 * Adds click-to-sort behaviour to the sortable column headers of an InternalTable and shows one
 * arrow image in the header of the current sort column. initialize wires the header labels. A
 * click updates the SortFeature's column and order and then fires a FeatureEvent. refresh moves
 * the shared image to match the feature's current state. getAnchorTokens and setAnchor save and
 * restore the sort order by enum name and the column by its name, so a saved anchor brings back
 * the same sort.
 */
package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Label;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.ImageWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Column;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.InternalTable;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.SortOrder;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchor;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.SortFeature;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.images.SortFeatureImages;

import java.util.Map;

/**
 * Handles the logic and calculations to format the data for sort feature
 * 
 * 
 * @param <K>
 *            the key
 * @param <R>
 *            the record
 */
public class SortFeatureHandler<K, R extends Record<K>> extends
		AbstractFeatureHandler<K, R, SortFeature<K, R>> {

	private final SortFeatureImages bundle;
	/**
	 * A single image instance is shared by all headers, and a widget can have only one parent, so
	 * the arrow appears under at most one column at a time.
	 */
	private final ImageWidget sortImage = new ImageWidget();
	
	private static final String SORT_ORDER_ANCHOR_TOKEN = "SortOrder";
	private static final String SORT_COLUMN_ANCHOR_TOKEN = "SortColumn";

	public SortFeatureHandler(InternalTable<K, R> table, SortFeature<K, R> sortFeature) {
		super(table, sortFeature);
		bundle = GWT.create(SortFeatureImages.class);
	}
	
	@Override
	public void initialize() {
		// Only sortable columns get the sortable style and a click handler; the other headers stay
		// plain and do nothing when clicked.
		for (final Column<?, R> column : getInternalTable().getColumns()) {
			if (getFeature().isColumnSortable(column)) {
				final Label headerLabel = getInternalTable().getHeaderWidgetLabelForColumn(column);
				headerLabel.setStyleName("table-header-sortable-text");
				headerLabel.addClickHandler(new ClickHandler() {
					public void onClick(ClickEvent event) {
						
						handleColumnHeaderLabelClick(column, event);
					}
				});
			}
		}
	}

	@Override
	protected void resetView() {
		sortImage.removeFromParent();
	}

	@Override
	public void refresh() {
		Column<?, R> column = getFeature().getSortColumn();
		SortOrder sortOrder = getFeature().getSortOrder();

		// Detaching the image first means that a cleared sort column or order leaves no stale
		// arrow behind.
		sortImage.removeFromParent();

		// Any order other than ASCENDING, including null, selects the descending image, but the
		// image is only attached when both the column and the order are set.
		boolean ascending = sortOrder == SortOrder.ASCENDING;
		AbstractImagePrototype prototype = ascending ? bundle.ascending() : bundle.descending();
		prototype.applyTo(sortImage);

		if (column != null && sortOrder != null) {
			HorizontalPanel panel = getInternalTable().getHeaderWidgetForColumn(column);
			if (panel != null) {
				panel.add(sortImage);
			}
		}
	}
	
	@Override
	public Map<String, String> getAnchorTokens() {
		Map<String, String> tokenMap = super.getAnchorTokens();
		
		//only add the sort tokens in the list view when a sort order and column are set
		if(getInternalTable().isShowingListView() && getFeature().getSortOrder() != null && getFeature().getSortColumn() != null) {
			// The order is stored by its enum name so that setAnchor can read it back with
			// SortOrder.valueOf.
			tokenMap.put(SORT_ORDER_ANCHOR_TOKEN, getFeature().getSortOrder().name());
			tokenMap.put(SORT_COLUMN_ANCHOR_TOKEN, getFeature().getSortColumn().getName());
		}
		
		return tokenMap;
	}

	
	@Override
	public void setAnchor(TableAnchor anchor) {
		
		//set sort order first
		String order = anchor.getTokens().get(SORT_ORDER_ANCHOR_TOKEN);
		
		if(! isBlank(order)) {
			try {
				// An unknown or misspelled name makes valueOf throw, and the feature then keeps
				// its current order.
				getFeature().setSortOrder(SortOrder.valueOf(order));
			} catch (Exception e) {
				// defaults are used
			}
		} 
		
		//now set sort column
		Column<?, R> match = null;
		String columnName = anchor.getTokens().get(SORT_COLUMN_ANCHOR_TOKEN);
		if(! isBlank(columnName)) {
			for(Column<?, R> currentColumn : getInternalTable().getColumns()) {
				// Only a sortable column whose name is exactly equal is accepted; if none matches,
				// the sort column is left unchanged.
				if(getFeature().isColumnSortable(currentColumn) &&
				   columnName.equals(currentColumn.getName())) {
					match = currentColumn;
					break;
				}
				
			}
			
			if(match != null) {
				getFeature().setSortColumn(match);
			}
		}
		
		return;
	}
	
	/**
	 * Handles the click event on each column header.
	 * 
	 * @param column
	 * @param event
	 */
	private void handleColumnHeaderLabelClick(Column<?, R> column, ClickEvent event) {
		// A newly clicked column starts with the feature's default order. Clicking the current
		// sort column again toggles the order, so ASCENDING becomes DESCENDING, and any other old
		// order, including null, becomes ASCENDING.
		SortOrder order = getFeature().getDefaultSortOrder();

		if (column.equals(getFeature().getSortColumn())) {
			SortOrder oldOrder = getFeature().getSortOrder();
			order = oldOrder == SortOrder.ASCENDING ? SortOrder.DESCENDING : SortOrder.ASCENDING;
		}
		
		getFeature().setSortColumn(column);
		getFeature().setSortOrder(order);
		
		// The no-argument event has anchorChangeRequired set to true, so listeners are told that
		// the anchor should be refreshed.
		fireFeatureEvent(new FeatureEvent());
	}
}
