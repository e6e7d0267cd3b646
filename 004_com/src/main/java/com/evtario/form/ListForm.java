/*
 * Form bean holding list paging and sorting fields as strings, with defaults of no sort column,
 * ascending order and page 1, plus helpers that convert them to a page number and a Sort.
 */
package com.evtario.form;

import com.sysavio.workflow.web.util.Sort;

import org.apache.struts.action.ActionForm;

/**
* Base form bean for paged, sortable lists.
*/
public class ListForm extends ActionForm
{
    private String sortColumn = "";
    private String sortAscending = "true";
    private String pageNumber = "1";

    public ListForm()
    {
        super();
    }

    public String getSortColumn()
    {
        return sortColumn;
    }

    public void setSortColumn(String sortColumn)
    {
        this.sortColumn = sortColumn;
    }

    public String getSortAscending()
    {
        return sortAscending;
    }

    public void setSortAscending(String sortAscending)
    {
        this.sortAscending = sortAscending;
    }

    public String getPageNumber()
    {
        return pageNumber;
    }

    public void setPageNumber(String pageNumber)
    {
        this.pageNumber = pageNumber;
    }

    public int getPageNumberInt()
    {
        try
        {
            // Surrounding spaces are ignored, so " 3 " gives 3, while "0" or "-2" give 1.
            int pageNum = Integer.parseInt(pageNumber.trim());
            return (pageNum < 1) ? 1 : pageNum;
        }
        catch (NumberFormatException ex)
        {
            // not a number: fall back to the first page
        }

        return 1;
    }
    
    public Sort getSort() 
    {
        // Only "false", after trimming, gives a descending sort.
        return new Sort(sortColumn, !sortAscending.trim().equals("false"));
    }
    
}
