package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl;

import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.event.dom.client.KeyPressEvent;
import com.google.gwt.event.dom.client.KeyPressHandler;
import com.google.gwt.user.client.Window;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HasHorizontalAlignment;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.ImageWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.LabelWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.basic.TextBoxWidget;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl.images.PageFeatureImages;
import com.sysavio.neptune.widgettoolkit.client.widget.container.HorizontalContainer;

/**
 * PageFeatureWidget is a toolbar widget used to navigate around pages,
 * it offers all the necessary functionalities to perform paging, such as navigating around pages, setting the number of elements to be displayed per page etc.
 * 
 * 
 */
class PageFeatureWidget extends Composite {
	private final PageFeatureHandler<?, ?> handler;
	private final HorizontalContainer container;
	private final PageFeatureImages imageBundle;

	private HorizontalContainer pageSizePanel;
		private Grid pageSizeGrid;
	private HorizontalContainer pageNavigationPanel;
		private LabelWidget pageCountWidget;
		private ImageWidget leftLeftWidget;
		private ImageWidget leftWidget;
		private ImageWidget rightWidget;
		private ImageWidget rightRightWidget;
	private HorizontalContainer gotoPagePanel;
		private TextBoxWidget pageNumberWidget;

	/**
	 * Constructs a new PageFeatureWidget
	 * 
	 * @param handler
	 * 		The page feature handler that is using this page navigator.
	 */
	public PageFeatureWidget(PageFeatureHandler<?, ?> handler) {
		this.handler = handler;
		this.container = new HorizontalContainer();
		// GWT.create binds the image bundle at compile time; the page buttons take their images
		// from it.
		this.imageBundle =  GWT.create(PageFeatureImages.class);
		
		// Building reads the handler's feature for the page sizes, so the feature must be set
		// before this widget is constructed.
		initialize();
		initWidget(container);
	}

	/**
	 * Intializes the page navigator widget, which includes setting up the appropriate event handlers for the 
	 * widgets that make up the page navigator
	 */
	private void initialize() {
		container.setSpacing(15);
		container.setHorizontalAlignment(HasHorizontalAlignment.ALIGN_CENTER);
		container.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

		pageSizePanel = buildPageSizePanel();
		container.add(pageSizePanel);
		container.setCellHorizontalAlignment(pageSizePanel,
				HasHorizontalAlignment.ALIGN_LEFT);

		pageNavigationPanel = buildPageNavigationPanel();
		container.add(pageNavigationPanel);
		container.setCellHorizontalAlignment(pageNavigationPanel,
				HasHorizontalAlignment.ALIGN_LEFT);

		gotoPagePanel = buildGotoPagePanel();
		container.add(gotoPagePanel);
		container.setCellHorizontalAlignment(gotoPagePanel,
				HasHorizontalAlignment.ALIGN_RIGHT);
	}

	/**
	 * Builds the page size selection panel.
	 * 
	 * @return
	 */
	private HorizontalContainer buildPageSizePanel() {
		HorizontalContainer panel = new HorizontalContainer();
		panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

		int[] pageSizes = handler.getFeature().getPageSizes();
		int pageSizeCount = pageSizes.length;

		// One row with one cell per page size, so a cell index is also an index into the feature's
		// page sizes array.
		pageSizeGrid = new Grid(1, pageSizeCount);
		pageSizeGrid.setStyleName("table-nav-pageSizeTable");
		for (int i = 0; i < pageSizeCount; i++) {
			pageSizeGrid.setWidget(0, i, new LabelWidget(String.valueOf(pageSizes[i])));
			pageSizeGrid.getCellFormatter().setStyleName(0, i, "table-nav-pageSize-cell");
		}
		// A single handler on the whole grid maps the clicked cell back to its page size.
		pageSizeGrid.addClickHandler(new ClickHandler() { public void onClick(ClickEvent event) { handlePageSizeGridClick(event); } });

		panel.add(pageSizeGrid);
		panel.setSpacing(3);

		LabelWidget suffixLabel = new LabelWidget("rows per page");
		suffixLabel.setStyleName("table-general-text");

		panel.add(suffixLabel);

		return panel;
	}

	/**
	 * Builds the page navigation panel that contains the widgets that allow
	 * users to switch between pages.
	 * 
	 * @return
	 */
	private HorizontalContainer buildPageNavigationPanel() {
		HorizontalContainer panel = new HorizontalContainer();
		panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
		panel.setSpacing(5);


		leftLeftWidget = new ImageWidget();
		leftLeftWidget.setStyleName("table-nav-button");
		leftLeftWidget.addClickHandler(new ClickHandler() { 
			public void onClick(ClickEvent event) { 
				handleGoToFirstPageClick(event);
			}
		});
		imageBundle.firstPageDisabled().applyTo(leftLeftWidget);
		panel.add(leftLeftWidget);


		leftWidget = new ImageWidget();
		leftWidget.setStyleName("table-nav-button");
		leftWidget.addClickHandler(new ClickHandler() { 
			public void onClick(ClickEvent event) { 
				handleGoToPreviousPageClick(event);
			}
		});
		imageBundle.previousPageDisabled().applyTo(leftWidget);
		panel.add(leftWidget);

		pageCountWidget = new LabelWidget("");
		pageCountWidget.setStyleName("table-general-text");
		panel.add(pageCountWidget);

		rightWidget = new ImageWidget();
		rightWidget.setStyleName("table-nav-button");
		rightWidget.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) { 
				handleGoToNextPageClick(event);
			}
		});
		imageBundle.nextPageDisabled().applyTo(rightWidget);
		panel.add(rightWidget);

		rightRightWidget = new ImageWidget();
		rightRightWidget.setStyleName("table-nav-button");
		rightRightWidget.addClickHandler(new ClickHandler() {
			public void onClick(ClickEvent event) { 
				handleGoToLastPageClick(event);
			}
		});
		imageBundle.lastPageDisabled().applyTo(rightRightWidget);
		panel.add(rightRightWidget);


		return panel;
	}

	/**
	 * Builds the go to page panel that contains the widgets that allows the
	 * user to jump to a page number (not just to the next/last/previous etc).
	 * 
	 * @return
	 */
	private HorizontalContainer buildGotoPagePanel() {
		HorizontalContainer panel = new HorizontalContainer();
		panel.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);

		LabelWidget gotoPageLabelWidget = new LabelWidget("go to page:");
		gotoPageLabelWidget.setStyleName("table-general-text");
		panel.add(gotoPageLabelWidget);

		pageNumberWidget = new TextBoxWidget();
		// Five characters allow at most 99999, so parsing the typed number cannot overflow an int.
		pageNumberWidget.setMaxLength(5);
		pageNumberWidget.setVisibleLength(2);
		pageNumberWidget.addKeyPressHandler(new KeyPressHandler() { public void onKeyPress(KeyPressEvent event) { handlePageNumberKeyPress(event); } });
		panel.add(pageNumberWidget);

		return panel;
	}

	/**
	 * The grid click handler for when users wish to select a page size (how
	 * many elements they want per page).
	 * 
	 * @param event
	 */
	private void handlePageSizeGridClick(ClickEvent event) {
		int clickedCellIndex = pageSizeGrid.getCellForEvent(event).getCellIndex();

		
		int size = handler.getFeature().getPageSizes()[clickedCellIndex];
		
		// Picking the current size does nothing.
		if (size == handler.getFeature().getPageSize()) {
			return;
		}
		
		// Any other size restarts at page 1, because the old page number may lie beyond the new
		// page count.
		int pageNumber = 1;
		
		handler.updatePage(pageNumber, size);
	}

	/**
	 * Goes to the first page from the current page. The page size remains the
	 * same.
	 * 
	 * @param event
	 */
	private void handleGoToFirstPageClick(ClickEvent event) {
		if(handler.getFeature().getPageNumber() == 1) {
			return;
		}
		int pageNumber = 1;
		int size = handler.getFeature().getPageSize();
		
		handler.updatePage(pageNumber, size);
	}

	/**
	 * Goes to the previous page from the current page. The page size remains the
	 * same.
	 * 
	 * @param event
	 */
	private void handleGoToPreviousPageClick(ClickEvent event) {
		
		if (handler.getFeature().getPageNumber() == 1) {
			return;
			
		}
		
		// This is -1 when the record count is unknown; then only the lower bound of 1 is applied.
		int pageCount = getTotalPages();

		int size = handler.getFeature().getPageSize();
		int pageNumber = handler.getFeature().getPageNumber() - 1;
		
		if (pageNumber <= 0) pageNumber = 1;
		else if ((pageCount > 0) && (pageNumber > pageCount)) pageNumber = pageCount;


		handler.updatePage(pageNumber, size);
	}

	/**
	 * Goes to the next page from the current page. The page size remains the
	 * same.
	 * 
	 * @param event
	 */
	private void handleGoToNextPageClick(ClickEvent event) {

		int pageCount = getTotalPages();
		
		// With an unknown record count, next is always allowed and the page number is not clamped.
		if ((pageCount > 0) && handler.getFeature().getPageNumber() == pageCount) {
			return;
		}
		int size = handler.getFeature().getPageSize();
		int pageNumber = handler.getFeature().getPageNumber() + 1;
		if ((pageCount> 0) && (pageNumber > pageCount)) {
			pageNumber = pageCount;
		}

		handler.updatePage(pageNumber, size);
	}

	/**
	 * Goes to the last page from the current page. The page size remains the
	 * same.
	 * 
	 * @param event
	 */
	private void handleGoToLastPageClick(ClickEvent event) {
		int pageCount = getTotalPages();

		if ((pageCount > 0) && (handler.getFeature().getPageNumber() == pageCount)) {
			return;
		}
		
		int size = handler.getFeature().getPageSize();
		
		// getTotalPages returns at least 1 when the count is known, so this branch only runs for
		// an unknown count; it then goes to page 1.
		if (pageCount <= 0) {
			pageCount = 1;
		}

		handler.updatePage(pageCount, size);
	}

	/**
	 * Handles the key press event for the NumberField that allows users to jump
	 * to any page. This event is fired when users type in a new page number to
	 * jump to. Hitting the enter key on the NumberField fires the event.
	 * 
	 * This method ensures page numbers are cleaned up so that they are valid.
	 * The maximum page number is the total number of pages. If a page number is
	 * specified that is out of range, then it is set to the minimum or maximum
	 * as appropriate.
	 * 
	 * @param event
	 */
	private void handlePageNumberKeyPress(KeyPressEvent event) {
		// Only Enter submits; other keys just edit the box.
		if (event.getCharCode() == KeyCodes.KEY_ENTER) {
			int pageNumber = 0;
			try {
				pageNumber = Integer.parseInt(pageNumberWidget.getText());
			} catch (NumberFormatException e) {
				Window.alert("Please enter a valid page number");
				
				return;
			}
			
			// Zero and negative numbers are rejected with the same message as non-numeric text.
			if (pageNumber <= 0) {
				Window.alert("Please enter a valid page number");
				
				return;
			}
			
			int totalPages = getTotalPages();
			
			// A number beyond the last page is clamped, and the box is rewritten so it shows the
			// page actually requested.
			if ((totalPages > 0) && (pageNumber > totalPages)) {
				pageNumber = totalPages;
				setPageNumberText(pageNumber);
			}
			
			int size = handler.getFeature().getPageSize();
			
			handler.updatePage(pageNumber, size);
		}
	}

	
	/**
	 * Update the values in the page navigator.
	 */
	public void refresh() {
		updatePageSizePanel();
		updatePageNavigationPanel();
		updatePageNumberText();
	}
	
	/**
	 * Update the text in the page number box.
	 */
	public void setPageNumberText(Integer pageNumber) {
		// A null page number clears the box.
		String text = pageNumber == null ? "" : pageNumber.toString();
		pageNumberWidget.setText(text);	
	}
		
	private void updatePageNumberText() {
		int pageNumber = handler.getFeature().getPageNumber();
		setPageNumberText(pageNumber);
	}

	/**
	 * Update the page size panel.
	 */
	private void updatePageSizePanel() {
		int[] pageSizes = handler.getFeature().getPageSizes();

		
		int size = handler.getFeature().getPageSize();

		for (int i = 0; i < pageSizes.length; i++) {
			String style = (size == pageSizes[i]) ? "table-nav-currentPageSize-cell" : "table-nav-pageSize-cell";
			pageSizeGrid.getCellFormatter().setStyleName(0, i, style);
		}
	}

	/**
	 * Updates the numbers in the page navigation panel and also the status of 
	 * the first, last, previous and next buttons.
	 */
	private void updatePageNavigationPanel() {
		int totalPages = getTotalPages();
		int currentPage = handler.getFeature().getPageNumber();
		
		// An unknown record count is shown as "-", for example "page 3 of -".
		String pageCount = (totalPages <= 0) ? "-" : Integer.toString(totalPages);

		pageCountWidget.setText("page " + currentPage + " of " + pageCount);

		AbstractImagePrototype image = null;
		
		// First and previous are enabled only from page 2 onward.
		boolean isLeftEnabled = currentPage > 1;
		
		image = isLeftEnabled ? imageBundle.firstPageEnabled() : imageBundle.firstPageDisabled();
		image.applyTo(leftLeftWidget);
		
		image = isLeftEnabled ? imageBundle.previousPageEnabled() : imageBundle.previousPageDisabled();
		image.applyTo(leftWidget);

		// Next and last stay enabled when the record count is unknown, since no end can be
		// detected.
		boolean isRightEnabled = (totalPages <= 0) || (currentPage < totalPages);
		
		
		image = isRightEnabled ?  imageBundle.lastPageEnabled() : imageBundle.lastPageDisabled();
		image.applyTo(rightRightWidget);

		image = isRightEnabled ? imageBundle.nextPageEnabled() : imageBundle.nextPageDisabled();
		image.applyTo(rightWidget);
	}

	/**
	 * Returns the total number of pages available for viewing.
	 * 
	 * @return -1 if the record count is unknown (negative).
	 */
	private int getTotalPages() {
		// Rounds up, for example 45 records at 20 per page gives 2 full pages plus 5 records, so 3
		// pages. Zero records still gives 1 page. A negative count means unknown and gives -1.
		int recordCount = handler.getFeature().getRecordCount();

		if (recordCount < 0) {
			return -1;
		} else {
			int recordsPerPage = handler.getFeature().getPageSize();
			int totalPages = recordCount / recordsPerPage;
			if (recordCount % recordsPerPage > 0) {
				totalPages += 1;
			}
			if (totalPages <= 0) {
				totalPages = 1;
			}
			return totalPages;
		}

	}
}
