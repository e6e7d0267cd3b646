/*
 * Abstract base for showing a list one page at a time. A subclass supplies executeSearch, which
 * loadList runs to produce the data, and applySort, which orders it; getPage reloads, resorts and
 * then slices only as the cacheValid and sorted flags require. With caching off, every getPage
 * reloads. A new filter invalidates the cache, while a new sort only clears sorted, so the held
 * list is reordered without a reload. Pages are numbered from 1 and out-of-range requests are
 * clamped, while showWholeList returns everything as one page.
 */
package com.evtario.web.util;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.N2bbSettings;
import com.evtario.util.SortCriteria;
import com.sysavio.workflow.web.util.ListFilter;
import com.sysavio.workflow.web.util.ListPage;
import com.sysavio.workflow.web.util.Sort;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class ListPager {
  protected static final Log log = LogFactory.getLog("n2bbLog");

  /**
   * Must be positive, because getTotalPages divides by it.
   */
  private int pageSize = N2bbSettings.PAGE_SIZE;
  private boolean sortAscending = true;
  private String sortColumn;
  /**
   * setList replaces this with a copy rather than changing it.
   */
  private List list = new LinkedList();
  private boolean caching;
  private boolean cacheValid;
  private boolean sorted;
  private ListFilter filter;
  private boolean showWholeList = false;

  public ListPager() {
  }

  /**
   * A subclass whose getList returns null gets a size of 0 instead of an exception.
   */
  public int getListSize() {
    try {
      return getList().size();
    }
    catch (NullPointerException npe) {
      return 0;
    }
  }

  public int getTotalPages() {
    if (showWholeList)
      return (getListSize() > 0) ? 1 : 0;
    else {
      // Rounds up: 25 items at a page size of 10 give 2 full pages plus 1 for the remainder, 3 in
      // all.
      int remainder = getListSize() % getPageSize();
      return getListSize() / getPageSize() + (remainder > 0 ? 1 : 0);
    }
  }

  protected abstract void applySort();

  public ListPage getPage(int pageNumber) throws N2bbException {
    if (!isCaching() || !cacheValid) {
      log.debug("executing search");
      loadList();
      // Fresh data has not been through applySort yet, whatever order the previous list had.
      sorted = false;
    }

    if (!sorted) {
      applySort();
      sorted = true;
    }

    int totalPages = getTotalPages();
    log.debug("total pages = " + totalPages);

    if (showWholeList)
      return new ListPage(getList(), 1, 1, true);
    else {
      if (totalPages == 0) {
        return new ListPage();
      }
      else {
        List c = getList();

        log.debug("collection size = " + c.size());

        // put page number within range (1 to total pages)
        pageNumber = Math.max(pageNumber, 1);
        // With 3 pages, a request for 5 gives page 3, and a request for 0 or less gives page 1.
        pageNumber = Math.min(pageNumber, totalPages);

        // get the page data
        int startIndex = (pageNumber - 1) * getPageSize();
        int endIndex = Math.min(c.size(), startIndex + getPageSize());

        log.debug("startIndex = " + startIndex + ", endIndex = " + endIndex);
        // A copy of the cached list's slice: a subList view would not serialize with the page.
        List pageData = new ArrayList(c.subList(startIndex, endIndex));

        return new ListPage(pageData, pageNumber, totalPages);
      }
    }
  }

  public ListPage getPage(ListFilter filter) throws N2bbException {
    // set filter for use in search execution...
    this.filter = filter;

    // invalidate cache so filter can be applied
    this.cacheValid = false;

    // get the page based on new filter...
    return getPage(1);
  }

  public ListPage getPage(Sort newSort) throws N2bbException {
    setSort(newSort);
    return getPage(1);
  }

  /**
   * This records the sort and applies it to the list as currently held, without loading.
   */
  public List getAll(Sort newSort){
    setSort(newSort);
    // cacheValid is not checked, so before the first load this sorts and returns the initial empty
    // list.
    if (!sorted) {
      applySort();
      sorted = true;
    }
    log.debug("list size=" + getListSize());
    return getList();
  }

  protected void loadList() throws N2bbException {
    // The flag is set only after the search runs, so it stays false if executeSearch throws.
    cacheValid = false;
    executeSearch();
    cacheValid = true;
  }

  protected abstract void executeSearch() throws N2bbException;

  /**
   * A null sort, or one with the same column and direction, leaves the current order and the
   * sorted flag untouched.
   */
  protected void setSort(Sort sort) {
    // check if it is a new sort...
    if (isSortNew(sort)) {
      setSortAscending(sort.isAscending());
      setSortColumn(sort.getColumn());
      // mark collection as unsorted so it is sorted during getPage call
      sorted = false;
    }
  }

  private boolean isSortNew(Sort newSort) {
    if (newSort == null) {
      return false;
    }
    // The new sort's column must not be null, since equals is called on it.
    if (newSort.getColumn().equals(getSortColumn())
        && newSort.isAscending() == getSortAscending()) {
      return false;
    }
    return true;
  }

  public void setList(Collection c) {
    // A null collection is ignored, and the previous list is kept.
    if (c != null)
      this.list = new ArrayList(c);
  }

  public List getList() {
    return list;
  }

  public void setPageSize(int pageSize) {
    this.pageSize = pageSize;
  }

  public int getPageSize() {
    return pageSize;
  }

  private void setSortAscending(boolean sortAscending) {
    this.sortAscending = sortAscending;
  }

  public boolean getSortAscending() {
    return sortAscending;
  }

  protected void setSortColumn(String sortColumn) {
    this.sortColumn = sortColumn;
  }

  public String getSortColumn() {
    return sortColumn;
  }

  public boolean isCaching() {
    return caching;
  }

  public void setCaching(boolean caching) {
    this.caching = caching;
  }

  public void invalidateCache() {
    this.cacheValid = false;
  }

  public ListFilter getFilter() {
    return filter;
  }

  /**
   * Unlike getPage(ListFilter), this does not reload immediately; the next getPage does.
   */
  public void setFilter(ListFilter filter) {
    this.filter = filter;
    invalidateCache();
  }

  public boolean isShowWholeList() {
    return this.showWholeList;
  }

  public void setShowWholeList(boolean newShowWholeList) {
    this.showWholeList = newShowWholeList;
  }

  protected SortCriteria getSortCriteria() {
    // Requires a sort column: "name" becomes getName, and a null or empty column throws before any
    // criteria are built.
    String method = "get" + Character.toUpperCase(getSortColumn().charAt(0)) + getSortColumn().substring(1);
    SortCriteria criteria = new SortCriteria();
    criteria.setPrimaryMethodCriteria(method);
    criteria.setPrimaryOrderCriteria(getSortAscending() ? SortCriteria.ASCENDING : SortCriteria.DESCENDING);
    return criteria;
  }

}
