package com.sysavio.workflow.web.formbeans;

import org.apache.struts.action.ActionForm;

/**
 * Base of the workflow console's form beans: the paging and sorting state that the list pages
 * submit with every request. Sorting values default to empty text, so that subclasses can fall
 * back to the table's defaults.
 */
public abstract class BaseForm extends ActionForm {
	private static final long serialVersionUID = 1L;

	private int currentPageNo;
	private int pageSize;
	private String sortingColumnName = "";
	private String sortingOrder = "";
	private String sortingColumnType = "";

	public int getCurrentPageNo() {
		return currentPageNo;
	}

	public void setCurrentPageNo(int currentPageNo) {
		this.currentPageNo = currentPageNo;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public String getSortingColumnName() {
		return sortingColumnName;
	}

	public void setSortingColumnName(String sortingColumnName) {
		this.sortingColumnName = sortingColumnName == null ? "" : sortingColumnName;
	}

	public String getSortingOrder() {
		return sortingOrder;
	}

	public void setSortingOrder(String sortingOrder) {
		this.sortingOrder = sortingOrder == null ? "" : sortingOrder;
	}

	public String getSortingColumnType() {
		return sortingColumnType;
	}

	public void setSortingColumnType(String sortingColumnType) {
		this.sortingColumnType = sortingColumnType == null ? "" : sortingColumnType;
	}
}
