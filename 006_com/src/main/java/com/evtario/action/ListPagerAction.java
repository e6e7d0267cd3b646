/*
 * Serves one page of a list held by a ListPager, or streams the whole list as a report.
 * executeAction first settles the page size. It then either applies a sort from the request or
 * moves to a requested page, and lets subclasses add attributes and errors through setAttributes.
 * It ends by forwarding to "success" with the pager and page in request scope, unless exportData
 * is "export", in which case it writes the report and returns null.
 */
package com.evtario.action;

import com.sysavio.workflow.web.util.ListPage;
import com.evtario.web.util.ListPager;
import com.evtario.web.util.ReportUtil;
import com.sysavio.workflow.web.util.Sort;
import com.sysavio.workflow.web.util.PageSizeHandler;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ListPagerAction extends AbstractAction {
	protected abstract ListPager getListPager(HttpServletRequest request);

	/**
	 * Each subclass gets its own page-size key from its simple class name, e.g. a class named
	 * UserListAction uses "UserListAction_pageSize".
	 */
	protected PageSizeHandler getPageSizeHandler()
	{
		String name = this.getClass().getSimpleName();
	    return new PageSizeHandler(name + "_pageSize");
	}

	/**
	 * Hook for subclasses; errors it adds are saved to the request before the forward or export.
	 */
	protected void setAttributes(HttpServletRequest request, ActionErrors errors) {
	}

	@SuppressWarnings("unchecked")
	public ActionForward executeAction(
			ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
	throws Exception {
		ActionErrors errors = new ActionErrors();
		boolean exportFlag = false;
		exportFlag = (request.getParameter("exportData") != null && 
				request.getParameter("exportData").toString().equals("export"));
		ListPager pager = getListPager(request);

		Integer pageSize = null;
		PageSizeHandler handler = getPageSizeHandler();


		if (handler != null) {
			pageSize = handler.getPageSize(request, response);
			// A zero or negative size from the handler is dropped, so the pager keeps its current
			// size.
			if (pageSize.intValue() <= 0)
				pageSize = null;
		} else {
			pageSize = getInteger(request, "pageSize");
		}

		if (pageSize != null) {
			pager.setPageSize(pageSize);
		}

		ListPage listPage;

		String sortColumn = request.getParameter("sortColumn");
		if (sortColumn != null) {
			String sortAscending = request.getParameter("sortAscending");
			// Only a sortAscending value of "false", after trimming, sorts descending; a missing
			// or any other value sorts ascending.
			Sort sort = new Sort(sortColumn, sortAscending == null || !sortAscending.trim().equals("false"));
			listPage = pager.getPage(sort);
		} else {
			Integer pageNumber = getInteger(request, "pageNumber");
			// A missing, non-numeric or below-one page number falls back to page 1.
			if (pageNumber == null || pageNumber.intValue() < 1)
				pageNumber = new Integer(1);

			listPage = pager.getPage(pageNumber.intValue());
		}

		setAttributes(request, errors);

		if (!errors.isEmpty()) {
			saveErrors(request, errors);
		}

		if(exportFlag){
			exportDataToExcel(request,response,form,pager.getList(),pager);
			// Returning null tells Struts the response is already written.
			return null;
		}

		request.setAttribute("listPager", pager);
		request.setAttribute("listPage", listPage);

		return mapping.findForward("success");


	}
	/**
	 * Failures are logged and passed on, so that the error is shown to the user.
	 */
	@SuppressWarnings("unchecked")
	private ActionForward exportDataToExcel(HttpServletRequest request,HttpServletResponse response,ActionForm form,List records,ListPager pager){
		try{
			String[][] filteredBy=null;
			List contentList=null;
			String[] columnDisplayNames={"User Name","First Name","Last Name","Role Name","Status","E-Mail"};
			String[] columnNames={"userName","firstName","lastName","roleName","status","email"};
			String headerName="Users List";


			String sort=pager.getSortColumn();

			// Swaps the sort column's property name for its display name, e.g. "lastName" becomes
			// "Last Name"; an unmatched name is kept as is.
			for(int i=0;i<columnNames.length;i++){
				if(sort.equals(columnNames[i]))
					sort = columnDisplayNames[i];
			}

			contentList=records;

			String outputType =  request.getParameter("outputType");
			if (outputType == null) {
				outputType = "Excel";
			}

			ReportUtil.generateReport(response, outputType, headerName, filteredBy, sort, columnDisplayNames, columnNames, contentList);

		}
		catch(Exception e){
			log.error(e.getMessage(),e);
			// The wrapped exception reaches AbstractAction.execute, which logs it and shows the
			// unexpected-error message.
			throw new RuntimeException(e);
		}
		return null;
	}
}
