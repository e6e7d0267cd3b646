package com.sysavio.neptune.widgettoolkit.client.widget.composite.table;

/**
 * Layout values and style names shared by the table widgets. Style names are CSS class names and
 * must match the stylesheet exactly, including case.
 */
public interface TableConstants {

	/*
	 * General Layout constants
	 */

	/**
	 * Sets the spacing between the "Records 7-21 of X" label and the page size button.
	 */
	static final int PAGESIZE_TEXT_SPACING = 3;
	
	/**
	 * Sets the spacing between the first/prev... navigation buttons and the page size choices.
	 */
	static final int NAV_SPACING = 5;

	/**
	 * Sets the spacing between the individual action buttons.
	 */
	static final int BUTTON_SPACING = 5;

	/**
	 * Sets the spacing between panels in the Table widget.
	 */
	static final int PANEL_SPACING = 3;

	/**
	 * Fixes the height of the top and bottom corners in a rounded panel layout.
	 */
	static final int ROUNDED_PANEL_CORNER_HEIGHT = 9;

	/*
	 * Table view style names
	 */

	static final String STYLE_TABLE_PANEL = "table-panel";
	static final String STYLE_TABLE_BODY = "table-body";
	static final String STYLE_HEADER_ROW = "table-header-row";
	static final String STYLE_HEADER_SORTABLE_COL_TEXT ="table-header-sortable-text";
	/**
	 * Mixed case, as in nonSortable, is part of the class name.
	 */
	static final String STYLE_HEADER_NONSORTABLE_COL_TEXT ="table-header-nonSortable-text";

	/**
	 * Data rows use the even and odd styles alternately.
	 */
	static final String STYLE_DATA_EVEN_ROW = "table-data-even-row";
	static final String STYLE_DATA_ODD_ROW = "table-data-odd-row";
	static final String STYLE_DATA_TEXT = "table-data-text";
	static final String STYLE_DATA_LINK = "table-data-link";

	static final String STYLE_GENERAL_TEXT = "table-general-text";
	static final String STYLE_BUTTON = "table-button";
	static final String STYLE_NAV_BUTTON = "table-nav-button";
	static final String STYLE_PAGE_SIZE_TABLE = "table-nav-pageSizeTable";
	static final String STYLE_PAGE_SIZE_CELL = "table-nav-pageSize-cell";
	static final String STYLE_CURRENT_PAGE_SIZE_CELL = "table-nav-currentPageSize-cell";

	/*
	 * Table detail form style names
	 */
	static final String STYLE_FORM_LABEL = "table-form-label";
	static final String STYLE_FORM_VALUE = "table-form-value";
}
