/*
 * Shared action for paged, sortable lists. A subclass supplies the ListPager for the request, and
 * this class applies the page size and then either the sort or the page number from request
 * parameters. It then either puts the pager and current page on the request for the "success" view
 * or streams the full list as a report with fixed user columns. Any exception, including a failed
 * export, reaches AbstractAction.execute and becomes an error forward.
 */
package com.evtario.action;

import com.sysavio.workflow.web.util.ListPage;
import com.evtario.web.util.ListPager;
import com.evtario.web.util.ReportUtil;
import com.sysavio.workflow.web.util.Sort;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ListPagerAction extends AbstractAction
{
    public ListPagerAction()
    {
        super();
    }

    /**
     * Hook run after the page is fetched; subclasses may add request attributes and report
     * problems into errors, which are saved only when non-empty.
     */
    protected void setAttributes(HttpServletRequest request, ActionErrors errors)
    {
    }

    protected abstract ListPager getListPager(HttpServletRequest request);


    public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response)
    throws Exception
    {
        ActionErrors errors = new ActionErrors();
        
        boolean exportFlag = false;
        ListPage listPage;
        
        // Only the exact value "export" turns on export.
        if(request.getParameter("exportData") != null && request.getParameter("exportData").toString().equals("export"))
        {
            exportFlag = true;
        }
        
        ListPager pager = getListPager(request);
        Integer pageSize = getInteger(request, "pageSize");
        // A missing or non-numeric pageSize leaves the pager's current size in place.
        if (pageSize != null)
            pager.setPageSize(pageSize.intValue());
        
        String sortColumn = (String)request.getParameter("sortColumn");
        if(sortColumn != null)
        {
            String sortAscending = (String)request.getParameter("sortAscending");
            // Anything but "false" after trimming, including a missing parameter, sorts ascending.
            // A sort request takes the pager's sort path and ignores pageNumber.
            Sort sort = new Sort(sortColumn, sortAscending == null || !sortAscending.trim().equals("false"));
            listPage = pager.getPage(sort);
        }
        else
        {
            Integer pageNumber = getInteger(request, "pageNumber");
            // Missing, non-numeric, zero or negative page numbers all become page 1.
            if (pageNumber == null || pageNumber.intValue() < 1)
                pageNumber = new Integer(1);
            listPage = pager.getPage(pageNumber.intValue());
        }
        
        setAttributes(request, errors);
        
        if (!errors.isEmpty())
            saveErrors(request, errors);
        
        if(exportFlag)
        {
        	exportDataToExcel(request, response, form, pager.getList(), pager);
        	// Returning null tells Struts the response is already written, so no view is
        	// forwarded.
        	return null;
        }

        request.setAttribute("listPager", pager);
        request.setAttribute("listPage", listPage);

        return mapping.findForward("success");
    }
    
    private ActionForward exportDataToExcel(HttpServletRequest request, 
            HttpServletResponse response,
            ActionForm form,
            List records, ListPager pager)
    {
        try
        {
            String[][] filteredBy = null;
            
            final String[] columnDisplayNames = {"User Name", "First Name", "Last Name", "Role Name", "Status", "E-Mail"};
            final String[] columnNames = {"userName", "firstName", "lastName", "roleName", "status", "email"};
            String headerName = "Users List";
            
            String sort = pager.getSortColumn();
            
            // Swaps the sort field for its column label, e.g. "lastName" becomes "Last Name"; a
            // name not in the list is passed on unchanged.
            for (int i = 0; i < columnNames.length; i++)
            {
                if (sort.equals(columnNames[i]))
                {
                    sort = columnDisplayNames[i];
                }
            }
            
            String outputType = request.getParameter("outputType");
            if (outputType == null)
            {
                outputType = "Excel";
            }
            
            ReportUtil.generateReport(response, outputType, headerName, filteredBy, sort, columnDisplayNames, columnNames, records);
        }
        catch (Exception e)
        {
            log.error(e.getMessage(), e);
            // Wrapping lets the failure leave this method, which declares no checked exceptions.
            throw new RuntimeException(e);
        }
     
        return null;
    }
}
