/*
 * Base Struts action for paged list screens. The subclass supplies the ListPager. executeAction
 * sets the page size, picks a page either by sort column or by page number, and then does one of
 * two things: it stores the pager and page as request attributes and forwards to "success", or it
 * streams an export of the pager's list straight to the response. Subclasses can hook in through
 * setAttributes and getPageSizeHandler.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.web.util.HttpFileExporter;
import com.sysavio.workflow.web.util.ListPage;
import com.sysavio.workflow.web.util.ListPager;
import com.sysavio.workflow.web.util.PageSizeHandler;
import com.sysavio.workflow.web.util.Sort;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public abstract class ListPagerAction extends AbstractAction {

	protected abstract ListPager getListPager(HttpServletRequest request);

	protected PageSizeHandler getPageSizeHandler() {
		String name = this.getClass().getSimpleName();
		// The key comes from the concrete subclass name, so each list screen keeps its own size.
		// For example, UserListAction gives "UserListAction_pageSize".
		return new PageSizeHandler(name + "_pageSize");
	}

	protected void setAttributes(HttpServletRequest request, ActionErrors errors) {

	}

	@Override
	public ActionForward executeAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		ActionErrors errors = new ActionErrors();

		// check if user/operator wants to generate excel data
		boolean exportFlag = false;
        
        // Export runs only when the parameter equals "export" exactly.
        exportFlag = (request.getParameter("exportData") != null && request.getParameter("exportData").toString().equals("export")) ? true : false;	
		
		// This runs before getListPager, so a subclass can add attributes or errors before the
		// pager is built.
		setAttributes(request, errors);

		// Create a list pager instance...
		ListPager pager = getListPager(request);

		// Determine the page size the pager should used (from
		// the parameters or from the session)
		Integer pageSize = null;
		PageSizeHandler handler = getPageSizeHandler();
		if (handler != null) {
			pageSize = handler.getPageSize(request, response);
			// A non-positive size from the handler becomes null, which leaves the pager's own page
			// size untouched. The plain "pageSize" parameter is used only when a subclass returns
			// a null handler.
			if (pageSize <= 0)
				pageSize = null;
		} else {
			pageSize = getInteger(request, "pageSize");
		}

		if (pageSize != null)
			pager.setPageSize(pageSize.intValue());

		// Get the list 'page' to view
		String sortColumn = request.getParameter("sortColumn");
		ListPage page;
		// A sort column takes precedence over pageNumber. The sort is ascending unless
		// sortAscending trims to exactly "false", so " false " gives descending and "FALSE" gives
		// ascending.
		if (sortColumn != null) {
			String sortAscending = request.getParameter("sortAscending");
			Sort sort = new Sort(sortColumn, sortAscending == null || !sortAscending.trim().equals("false"));
			page = pager.getPage(sort);
		} else {
			Integer pageNumber = getInteger(request, "pageNumber");
			// A missing page number, or one below 1, falls back to the first page.
			if (pageNumber == null || pageNumber < 1)
				pageNumber = 1;
			page = pager.getPage(pageNumber);
		}

		if (!errors.isEmpty())
			saveErrors(request, errors);
		
		// The export sends the pager's whole list rather than the selected page. Returning null
		// means Struts performs no forward, because the response has already been written.
		if(exportFlag){
			exportDataToExcel(request, response, form, pager.getList(), pager);
			return null;
		}

		request.setAttribute("listPager", pager);
		request.setAttribute("listPage", page);

		return mapping.findForward("success");
	}
	
	@SuppressWarnings("rawtypes")
	private ActionForward exportDataToExcel(HttpServletRequest request,
			HttpServletResponse response, ActionForm form, List records, ListPager pager)
	 {

		try {
			// The LinkedHashMap keeps the column order. Keys are header message keys in the
			// WorkFlowMessageResources bundle, and values are record property names.
			Map<String ,String> mapColumnName = new LinkedHashMap<String, String>();
			mapColumnName.put("userinfo.columnname.userName", "userName");
			mapColumnName.put("userinfo.columnname.firstName", "firstName");
			mapColumnName.put("userinfo.columnname.lastName", "lastName");
			mapColumnName.put("userinfo.columnname.roleName", "roleName");
			mapColumnName.put("userinfo.columnname.status", "status");
			mapColumnName.put("userinfo.columnname.email", "email");
			HttpFileExporter fileExporter = new HttpFileExporter();
			fileExporter.exportDataToExcel(request, response , form , records, pager, mapColumnName,"WorkFlowMessageResources");
		} catch (Exception e) {
			// Export failures are logged and passed on, so that the error is shown to the user.
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		} 
		return null;

	}
}
