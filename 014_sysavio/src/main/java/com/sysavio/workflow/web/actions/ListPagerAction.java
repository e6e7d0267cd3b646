package com.sysavio.workflow.web.actions;

import com.evtario.web.util.ReportUtil;
import com.sysavio.workflow.web.util.ListPage;
import com.sysavio.workflow.web.util.ListPager;
import com.sysavio.workflow.web.util.PageSizeHandler;
import com.sysavio.workflow.web.util.Sort;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

// Abstract Action class for getting Pages from a ListPager.
public abstract class ListPagerAction extends AbstractAction {

    protected abstract ListPager getListPager(HttpServletRequest request);

   /**
    * One page-size session attribute per concrete action class, e.g. "ListStorageAction_pageSize".
    */
   protected PageSizeHandler getPageSizeHandler() {

       // The simple class name of the action is used to build the name of the
       // session attribute that keeps track of the page size.
       String name = this.getClass().getSimpleName();

        return new PageSizeHandler(name+"_pageSize");
    }



    // Override this method to perform additional setup before getting the
    // page. This method can be used to set instance variables that
    // will be used by getListPager(). This method can also be used to
    //   push error action messages from a call to {@link #saveErrors} if the
    // page cannot be retrieved.
    protected void setAttributes(HttpServletRequest request, ActionErrors errors) {
       // Do nothing by default.
    }

    @Override
    public ActionForward executeAction(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        ActionErrors errors = new ActionErrors();
        boolean exportFlag = false ;
        // Export only happens when exportData is exactly "export".
        exportFlag = request.getParameter("exportData")!=null && request.getParameter("exportData").toString().equals("export");

        // Runs before the pager is fetched, so that what it sets up is used by getListPager().
        setAttributes(request, errors);
        ListPager pager = getListPager(request);

       Integer pageSize = null;
       PageSizeHandler handler = getPageSizeHandler();
       if(handler != null) {
            pageSize = handler.getPageSize(request,response);
            // A non-positive size from the handler is treated as unset, so the pager keeps its
            // current page size.
            if(pageSize <= 0) pageSize = null;
       }
       else {
           // If page size handler is null then retrieve the page size int
           // parameter pageSize if the request, otherwise pass null to indicate
           // it should be retrieved from the users user profile.

       	pageSize = getInteger(request, "pageSize");
       }

        if(pageSize != null) {
            pager.setPageSize(pageSize);
        }


        String sortColumn = request.getParameter("sortColumn");
        ListPage listPage;
        // When sortColumn is given, the page number is ignored. Sorting is ascending unless
        // sortAscending is "false" after trimming.
        if (sortColumn != null) {
            String sortAscending = request.getParameter("sortAscending");
            Sort sort = new Sort(sortColumn, sortAscending == null || !sortAscending.trim().equals("false"));
            listPage = pager.getPage(sort);
        } else {

            // Retrieve pageNumber from the request. This will be null if
            // it isn't specified. In which case we will use 1 as the default.
            Integer pageNumber = getInteger(request, "pageNumber");
            // A missing, non-numeric or below-1 page number selects page 1.
            if (pageNumber == null || pageNumber.intValue() < 1)
                pageNumber = new Integer(1);
            listPage = pager.getPage(pageNumber.intValue());
        }

        // Any errors setAttributes added are saved, but the page is still forwarded.
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
        }
        // Export writes the full list, not just the current page, straight to the response.
        // Returning null tells Struts not to forward.
        if(exportFlag) {
        	exportDataToExcel(request, response, form, pager.getList(), pager) ;
        	return null;
        }
        // Set the ListPager and relavent attributes to the request.
        request.setAttribute("listPager", pager);
        request.setAttribute("listPage", listPage);

        return mapping.findForward("success");
    }



    /**
     * this method is to get the excel sheet for the complete records.
     */
    private ActionForward exportDataToExcel(HttpServletRequest request,HttpServletResponse response, ActionForm form,
                                            List<?> records,
                                            ListPager pager)
    {
        try{
        	String[][] filteredBy = null;
            // Columns are fixed to the user list. A sort column matching a property name is
            // replaced by its label, e.g. "firstName" becomes "First Name", and other values pass
            // through unchanged.
            String[] columnDisplayNames = {"User Name", "First Name", "Last Name","Role Name","Status","E-Mail"};
            String[] columnNames = {"userName","firstName","lastName","roleName","status","email"};
            String headerName = "Users List";
            String sort = pager.getSortColumn();
            for(int i = 0; i < columnNames.length; i++) {
                if(sort.equals(columnNames[i])) {
                    sort = columnDisplayNames[i];
                }
            }
            
           	String outputType = request.getParameter("outputType");
        	if(outputType == null) outputType = "Excel" ;
        		
        	ReportUtil.generateReport(response,outputType,headerName,filteredBy, sort, columnDisplayNames, columnNames, records);
       
        }
        catch (Exception e) {
            // Export failures are logged and passed on, so that the error is shown to the user.
            log.error(e.getMessage(), e);
            throw new RuntimeException(e);
        }
       return null ;
    }
}
