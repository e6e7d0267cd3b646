package com.sysavio.workflow.web.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * ListPager - base class for pagers.
 * 
 */
public abstract class ListPager
{
   /**
    * log.
    */
   protected static final Log log = LogFactory.getLog(N2bbSettings.N2BB_LOG);

   /**
    * pageSize - cached from N2bbSettings.
    */
   private int pageSize = N2bbSettings.PAGE_SIZE;

   /**
    * sortAscending - current sort type.
    */
   private boolean sortAscending = true;

   /**
    * sortColumn - column to use for sorting.
    */
   private String sortColumn;

   /**
    * list - the list, created the first time the user chooses to see a list.
    */
   private List<?> list = new LinkedList<Object>();

   /**
    * caching - if true the list will be in cache.
    */
   private boolean caching;

   /**
    * cacheValid - whether or not the cache is valid or not. Set to false when cache needs refresh.
    */
   private boolean cacheValid;

   /**
    * sorted - true if the list is sorted. Set to false if the list needs re-sorting.
    */
   private boolean sorted;

   /**
    * filter - any filterable parameters for this ListPager.
    */
   private ListFilter filter;

   /**
    * showWholeList - set to true, if it is desired to get the whole list.
    */
   private boolean showWholeList = false;

   /**
    * getListSize - get list size.
    *
    * @return
    */
   public int getListSize()
   {
      // A null list counts as zero items.
      try
      {
         return this.getList().size();
      }
      catch (final NullPointerException npe)
      {
         return 0;
      }
   }

   /**
    * getTotalPages - get total pages.
    *
    * @return integer value of total pages in list.
    */
   public int getTotalPages()
   {
      // In whole-list mode everything is one page, or none if the list is empty.
      if (showWholeList)
      {
         return this.getListSize() > 0 ? 1 : 0;
      }
      else
      {
         // Rounds up: 25 items at page size 10 give 2 full pages plus a remainder of 5, so 3
         // pages. pageSize must be positive or this divides by zero.
         final int remainder = this.getListSize() % this.getPageSize();
         return this.getListSize() / this.getPageSize() + (remainder > 0 ? 1 : 0);
      }
   }

   /**
    * applySort - applies a sort to the list.
    */
   protected abstract void applySort();

   /**
    * getPage - get page.
    *
    * @param pageNumber
    *           the page number to retrieve.
    * @return
    * @throws N2bbException
    */
   public ListPage getPage(int pageNumber) throws N2bbException
   {
      // Reloads unless caching is on and the cache is still valid. Fresh data is marked unsorted
      // so it gets sorted below.
      if (!(this.isCaching() && cacheValid))
      {
         log.debug("executing search");
         loadList();
         this.sorted = false;
      }
      if (!sorted)
      {
         // Sorting comes before slicing, so each page reflects the overall order.
         applySort();
         sorted = true;
      }

      final int totalPages = this.getTotalPages();
      log.debug("total pages = " + totalPages);

      // Whole-list mode always reports page 1 of 1, even for an empty list, because it returns
      // before the zero-page check.
      if (this.showWholeList)
      {
         return new ListPage(getList(), 1, 1, true);
      }
      if (totalPages == 0)
      {
         return new ListPage();
      }

      final List<?> c = getList();
      log.debug("collection size = " + c.size());

      // lets sanity check the page number
      pageNumber = Math.max(pageNumber, 1);
      pageNumber = Math.min(pageNumber, totalPages);

      // Pages start at 1: page 3 at size 10 over 25 items gives indexes 20 to 25.
      final int startIndex = (pageNumber - 1) * this.getPageSize();
      final int endIndex = Math.min(c.size(), startIndex + this.getPageSize());
      log.debug("startIndex = " + startIndex + ", endIndex = " + endIndex);

      // A copy of the current list's slice: a sub-list view would not serialize with the page.
      final List<?> pageData = new ArrayList<Object>(c.subList(startIndex, endIndex));

      return new ListPage(pageData, pageNumber, totalPages);
   }

   /**
    * getPage - get page. Sets filter before looking for page.
    *
    * @param filter
    * @return
    * @throws N2bbException
    */
   public ListPage getPage(final ListFilter filter) throws N2bbException
   {
      this.filter = filter;
      // A new filter forces a reload and restarts at page 1.
      this.cacheValid = false;
      return this.getPage(1);
   }

   /**
    * getPage - get page.
    *
    * @param sort
    * @return ListPage
    * @throws N2bbException
    */
   public ListPage getPage(final Sort sort) throws N2bbException
   {
      // A sort change re-sorts the cached data without reloading it.
      this.setSort(sort);
      return this.getPage(1);
   }

   /**
    * Show the results of this list as an unpaged List.
    *
    * @param sort
    *           used to sort the list
    * @return collection of unpaged data.
    */
   public List<?> getAll(final Sort sort)
   {
      // Records the sort and applies it to the list as currently held before returning it.
      this.setSort(sort);
      if (!sorted)
      {
         applySort();
         sorted = true;
      }
      log.debug("list size=" + getListSize());
      return getList();
   }

   /**
    * loadList - load list.
    *
    * @throws N2bbException
    */
   protected void loadList() throws N2bbException
   {
      // The cache is marked valid once the search has run.
      executeSearch();
      cacheValid = true;
   }

   /**
    * executeSearch - implement non-paged search in sub-class.
    *
    * @throws N2bbException
    */
   protected abstract void executeSearch() throws N2bbException;

   /**
    * setSort - sets the sort if changed.
    *
    * @param sort
    *           - the new sort criteria.
    */
   protected void setSort(final Sort sort)
   {
      if (isSortNew(sort))
      {
         this.setSortAscending(sort.isAscending());
         this.setSortColumn(sort.getColumn());
         this.sorted = false;
      }
   }

   /**
    * isSortNew - compare sort against current sort.
    *
    * @param sort
    * @return
    */
   private boolean isSortNew(final Sort sort)
   {
      // A null sort means "keep the current sort".
      if (sort == null)
         return false;
      // The sort's column must not be null. While no column has been set, any non-null column
      // counts as new.
      return !(sort.getColumn().equals(this.getSortColumn()) && sort.isAscending() == this
            .getSortAscending());
   }

   /**
    * @param c
    *           the list to set
    */
   public void setList(final Collection<?> c)
   {
      // A null collection is ignored and the previous list is kept. Otherwise the contents are
      // copied, so later changes to the caller's collection do not show here.
      if (c != null)
      {
         list = new ArrayList<Object>(c);
      }
   }

   /**
    * @return the list
    */
   public List<?> getList()
   {
      return list;
   }

   /**
    * @param size
    *           - set pageSize.
    */
   public void setPageSize(final int size)
   {
      // Must be positive, because getTotalPages divides by it.
      pageSize = size;
   }

   /**
    * @return the pageSize
    */
   public int getPageSize()
   {
      return pageSize;
   }

   /**
    * @param isAscending
    *           the sort to set
    */
   private void setSortAscending(final boolean isAscending)
   {
      this.sortAscending = isAscending;
   }

   /**
    * @return the sort
    */
   public boolean getSortAscending()
   {
      return sortAscending;
   }

   /**
    * @param column
    *           the column to set
    */
   protected void setSortColumn(final String column)
   {
      this.sortColumn = column;
   }

   /**
    * @return the column
    */
   public String getSortColumn()
   {
      return this.sortColumn;
   }

   /**
    * @return whether caching is enabled
    */
   public boolean isCaching()
   {
      return caching;
   }

   /**
    * setCaching - set caching enabled. Off by default.
    *
    * @param caching
    *           the caching flag to set. Choose True or False.
    */
   public void setCaching(final boolean caching)
   {
      this.caching = caching;
   }

   /**
    * invalidateCache - break cache so it is reloaded on the next page request.
    */
   public void invalidateCache()
   {
      cacheValid = false;
   }

   /**
    * @return the filter
    */
   public ListFilter getFilter()
   {
      return filter;
   }

   /**
    * @param filter
    *           the filter to set
    */
   public void setFilter(final ListFilter filter)
   {
      this.filter = filter;
      this.invalidateCache();
   }

   /**
    * @return the showWholeList
    */
   public boolean isShowWholeList()
   {
      return showWholeList;
   }

   /**
    * @param showWholeList
    *           the showWholeList to set
    */
   public void setShowWholeList(final boolean showWholeList)
   {
      this.showWholeList = showWholeList;
   }

   /**
    * getSortCriteria - gets remote sorting object.
    *
    * @return remote sort object.
    */
   protected SortCriteria getSortCriteria()
   {
      // Builds a getter name from the column, for example "name" becomes "getName". The sort
      // column must be non-null and non-empty.
      final String methodName = "get"
            + Character.toUpperCase(this.getSortColumn().charAt(0))
            + this.getSortColumn().substring(1);

      final SortCriteria sorting = new SortCriteria();
      sorting.setPrimaryMethodCriteria(methodName);
      // Order code 1 means ascending and 2 means descending.
      sorting.setPrimaryOrderCriteria(this.getSortAscending() ? 1 : 2);

      return sorting;
   }

}
