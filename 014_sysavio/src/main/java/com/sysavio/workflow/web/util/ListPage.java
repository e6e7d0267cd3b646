package com.sysavio.workflow.web.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * ListPage - bundles a page of list data with its paging information.
 *
 */
public class ListPage implements Serializable
{
   /**
    * Kept fixed so serialized pages stay compatible across builds.
    */
   private static final long serialVersionUID = -8676009908577232580L;

   /**
    * pageData - data from the query. The sub-list to show.
    */
   private List<?> pageData;

   /**
    * currentPage - number of the page that was shown.
    */
   private int currentPage;

   /**
    * totalPages - number of pages in the entire list.
    */
   private int totalPages;

   /**
    * If true, the whole list is shown.
    */
   private boolean showWholeList;

   /**
    * Empty page with zero counts. This is what a pager returns when there are no results.
    */
   public ListPage()
   {
      pageData = new ArrayList<Object>(0);
      currentPage = 0;
      totalPages = 0;
      showWholeList = false;
   }

   public ListPage(final List<?> pageData, final int currentPage, final int totalPages)
   {
      this(pageData, currentPage, totalPages, false);
   }

   /**
    * <Constructor>
    *
    * @param pageData
    *           the list.
    * @param currentPage
    *           the current page we are on.
    * @param totalPages
    *           the total number of pages in the list.
    * @param showWholeList
    *           whether the whole list is shown.
    */
   public ListPage(final List<?> pageData, final int currentPage, final int totalPages,
         final boolean showWholeList)
   {
      // The list is stored as given, not copied. For a pager page it is a copy of a slice of the
      // pager's list.
      this.pageData = pageData;
      // Pagers set this starting from 1. Zero appears only on the empty page.
      this.currentPage = currentPage;
      this.totalPages = totalPages;
      this.showWholeList = showWholeList;
   }

   /**
    * @return the pageData
    */
   public List<?> getPageData()
   {
      return pageData;
   }

   /**
    * @return the currentPage
    */
   public int getCurrentPage()
   {
      return currentPage;
   }

   /**
    * @return the totalPages
    */
   public int getTotalPages()
   {
      return totalPages;
   }

   public boolean isShowWholeList()
   {
      return showWholeList;
   }

   public void setShowWholeList(final boolean showWholeList)
   {
      this.showWholeList = showWholeList;
   }

}
