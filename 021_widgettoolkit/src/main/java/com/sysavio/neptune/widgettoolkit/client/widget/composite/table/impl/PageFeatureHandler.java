package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.InternalTable;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.Record;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchor;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.PageFeature;

import java.util.Map;

/**
 * PageFeatureHandler is implemented to deal with functionalities of page feature component
 * 
 * @param <K>
 *            The key
 * @param <R>
 *            The record
 * 
 * @see PageFeature
 */
public class PageFeatureHandler<K, R extends Record<K>> extends
		AbstractFeatureHandler<K, R, PageFeature> {

	/**
	 * Field initializers run after super(...) returns, so the widget can already read the
	 * feature's page sizes while it builds.
	 */
	private final PageFeatureWidget widget = new PageFeatureWidget(this);
	
	private static final String PAGE_NUMBER_ANCHOR_TOKEN = "PageNo";
	private static final String PAGE_SIZE_ANCHOR_TOKEN = "PageSize";

	public PageFeatureHandler(InternalTable<K, R> table, PageFeature feature) {
		super(table, feature);

		widget.setWidth("100%");
		
		getInternalTable().getPaginationPanel().setWidget(widget);
	}
	
	@Override
	protected void resetView() {
		widget.refresh();
	}

	public void refresh() {
		widget.refresh();
	}

	@Override
	public Map<String, String> getAnchorTokens() {
		Map<String, String> tokenMap = super.getAnchorTokens();
		
		// Page tokens are written only in list view; otherwise the map from super is returned
		// unchanged.
		if (getInternalTable().isShowingListView()) {
			tokenMap.put(PAGE_NUMBER_ANCHOR_TOKEN, Integer.toString(getFeature().getPageNumber()));
			tokenMap.put(PAGE_SIZE_ANCHOR_TOKEN, Integer.toString(getFeature().getPageSize()));
		}
		
		return tokenMap;
	}

	@Override
	public void setAnchor(TableAnchor anchor) {
		// Blank, non-numeric, out-of-int-range, zero or negative values are ignored, and the
		// feature keeps its current page number.
		String pageNumberValue = anchor.getTokens().get(PAGE_NUMBER_ANCHOR_TOKEN);
		if (! isBlank(pageNumberValue)) {
			try {
				int pageNumber = Integer.parseInt(pageNumberValue);
				if (pageNumber > 0) {
					getFeature().setPageNumber(pageNumber);
				}
			} catch (Exception e) {
				// defaults are used
			}
		}

		// The page size follows the same rule: only a parseable value above zero replaces the
		// current size.
		String pageSizeValue = anchor.getTokens().get(PAGE_SIZE_ANCHOR_TOKEN);
		if (! isBlank(pageSizeValue)) {
			try {
				int pageSize = Integer.parseInt(pageSizeValue);
				if (pageSize > 0) {
					getFeature().setPageSize(pageSize);
				}
			} catch(Exception e) {
				// defaults are used
			}
		}
	}

	/**
	 * Updates the page number
	 * @param pageNumber
	 */
	public void setPageNumberText(Integer pageNumber) {
		widget.setPageNumberText(pageNumber);
	}
	
	/**
	 *	Updates the feature when user has asked to display a page and fires the event.
	 * @param pageNumber
	 * @param size
	 */
	protected void updatePage(int pageNumber, int size) {
		// Both values are set before the event fires, so listeners see the new page and size
		// together.
		getFeature().setPageNumber(pageNumber);
		getFeature().setPageSize(size);
		
		fireFeatureEvent(new FeatureEvent());
	}
}
