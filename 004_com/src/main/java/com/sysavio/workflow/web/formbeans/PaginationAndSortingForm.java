/*
 * Normalises the paging and sorting state held by the base form for table-backed forms. A missing
 * page number falls back to a configured default and is clamped to the last page. A zero page size
 * falls back to a configured default. An empty sort column or order falls back to the subclass's
 * table. getSearchCriteria turns this into a sort parameter plus a record offset and count.
 * Clamping only takes effect after setTotalRecords and then getNumberOfPages, because
 * getNumberOfPages is what records the maximum page number.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.util.CommonUtils;

import java.io.File;
import java.util.ResourceBundle;

public abstract class PaginationAndSortingForm extends BaseForm {

	private int totalRecords;
	private int numberOfPages;
	private final int defaultPageNo;
	private final int defaultPageSize;
	private final String pageSizes;

	private int maximumPageNumber;
	/**
	 * Every getSearchCriteria call returns this same instance and adds one more sort parameter to
	 * it.
	 */
	private SearchCriteria searchCriteria = new SearchCriteria();;
	
	public PaginationAndSortingForm() {
		super();
		
		// The defaultPageNo and defaultPageSize entries must hold integers, or parseInt throws
		// NumberFormatException during construction.
		ResourceBundle rbPaginationConstants  = CommonUtils.getApplicationUIResourceBundle();
		defaultPageNo = Integer.parseInt(rbPaginationConstants.getString("defaultPageNo"));
		defaultPageSize = Integer.parseInt(rbPaginationConstants.getString("defaultPageSize"));
		pageSizes = rbPaginationConstants.getString("pageSizes");		
	}
	
	public SearchCriteria getSearchCriteria(){
		if(getSortingColumnType() == null || getSortingColumnType().trim().equals(""))
			searchCriteria.addParameter(new SortParameter(getSortingColumnName(), SortingOrder.valueOf(getSortingOrder())));
		else
			searchCriteria.addParameter(new SortParameter(getSortingColumnName(), SortingOrder.valueOf(getSortingOrder()),SearchType.valueOf(getSortingColumnType())));
		// The offset is zero-based: page 3 with 20 records per page starts at record 40.
		searchCriteria.setStartingRecordNumber((getCurrentPageNo()-1)*getRecordsPerPage());
		searchCriteria.setRecordsCount(getRecordsPerPage());
	
		return searchCriteria;		
	}

	@Override
	public int getCurrentPageNo() {
		if (super.getCurrentPageNo() <= 0) {
			setCurrentPageNo(defaultPageNo);
	
		} else {
			// Zero means getNumberOfPages has not run yet or there are no records, so no upper
			// clamp is applied.
			if (getMaximumPageNumber() != 0) {
				if (super.getCurrentPageNo() > getMaximumPageNumber()) {
					setCurrentPageNo(getMaximumPageNumber());
				}
			}
		}
		
		return super.getCurrentPageNo();
	}

	private int getRecordsPerPage() {

		if (getPageSize() == 0) {
			return defaultPageSize;
		}
		

		return getPageSize();

	}
	
	public int getNumberOfPages() {

		// Example: 45 records at 20 per page gives ceil(2.25) = 3 pages; 0 records gives 0 pages.
		numberOfPages = (int) Math.ceil(((double) getTotalRecords()) / getRecordsPerPage());

		// Set maximum page number
		setMaximumPageNumber(numberOfPages);

		return numberOfPages;
	}
	public int getTotalRecords(){
        return totalRecords;
	}
		

	public void setTotalRecords(int totalRecords) {
		this.totalRecords = totalRecords;
	}

	public String[] getPageSizes() {
		// Entries are not trimmed: "10, 20" yields "10" and " 20".
		return pageSizes.split(",");
	}

	public int getPageSize() {
		if (super.getPageSize() == 0) {
			return defaultPageSize;
		} else {
			return super.getPageSize();
		}
	}
	
	public abstract Table getTable();
	
	protected abstract void setTable(String tableId, File tableConfigFile);
	
	public String getActionPath(){
		if(getTable() != null)
			return getTable().getActionPath();
		
		return null;
	}

	public int getMaximumPageNumber() {
		return maximumPageNumber;
	}

	public void setMaximumPageNumber(int maximumPageNumber) {
		this.maximumPageNumber = maximumPageNumber;
	}
	
	public String getSortingColumnName(){
		if(super.getSortingColumnName().equals("") && getTable() != null)
			return getTable().getDefaultSortingColumn();
		
		return super.getSortingColumnName();
		
	}
	
	public String getSortingOrder(){
		if(super.getSortingOrder().equals("") && getTable() != null)
			return getTable().getDefaultSortingOrder();
		
		return super.getSortingOrder();
	}
}
