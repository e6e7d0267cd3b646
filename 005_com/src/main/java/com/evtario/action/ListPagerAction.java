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

/**
 * Base for paged list actions; subclasses supply the pager and may add request attributes or
 * errors through setAttributes.
 */
public abstract class ListPagerAction extends AbstractAction {
	protected abstract ListPager getListPager(HttpServletRequest request);

	protected void setAttributes(HttpServletRequest request, ActionErrors errors) {}

	public ActionForward executeAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
		throws Exception {

		ActionErrors errors = new ActionErrors();
		boolean exportFlag = false;

		//Condition to check whether to export the data as excel or not.
		exportFlag = (request.getParameter("exportData") != null && request.getParameter("exportData").toString().equals("export"));

		ListPager pager = getListPager(request);
		Integer pageSize = getInteger(request, "pageSize");
		if (pageSize != null)
			pager.setPageSize(pageSize.intValue());

		String sortColumn = request.getParameter("sortColumn");
		ListPage listPage;

		// A sortColumn parameter takes priority: the page then comes from getPage(sort) and any
		// pageNumber is ignored.
		if (sortColumn != null) {
			// Sorting is ascending unless explicitly requested as "false".
			String sortAscending = request.getParameter("sortAscending");
			Sort sort = new Sort(sortColumn, sortAscending == null || !sortAscending.trim().equals("false"));
			listPage = pager.getPage(sort);
		}
		else {
			Integer pageNumber = getInteger(request, "pageNumber");
			// Missing, zero or negative page numbers fall back to the first page, e.g.
			// pageNumber=0 gives page 1.
			if (pageNumber == null || pageNumber.intValue() < 1)
				pageNumber = new Integer(1);
			listPage = pager.getPage(pageNumber.intValue());
		}

		// Runs before the error check so that errors added by a subclass are saved for the view.
		this.setAttributes(request, errors);

		if (!errors.isEmpty())
			this.saveErrors(request, errors);

		//Export Data to Excel Sheet.
		if (exportFlag) {
			// Export writes straight to the response, so null is returned and no forward follows;
			// it exports pager.getList() rather than the current listPage.
			this.exportDataToExcel(request, response, form, pager.getList(), pager);
			return null;
		}
		else {
			request.setAttribute("listPager", pager);
			request.setAttribute("listPage", listPage);
			return mapping.findForward("success");
		}
	}

	/**
	 * This method calls the static method generateReport() from ReportUtil class. This method builds parameters and passes to this method
	 * so as to design the excel sheet accordingly.
	 */
	private ActionForward exportDataToExcel(HttpServletRequest request, HttpServletResponse response, ActionForm form, List records, ListPager pager) {
		String[][] filteredBy = null;
		String sort;
		try {
			String[] columnDisplayNames = { "User Name", "First Name", "Last Name", "Role Name", "Status", "E-Mail" };
			String[] columnNames = { "userName", "firstName", "lastName", "roleName", "status", "email" };

			String headerName = "Users List";
			sort = pager.getSortColumn();
			//Sorting Column Name Modifier.
			for (int i = 0; i < columnNames.length; i++) {
				// A sort column matching a field name is replaced by its display name, e.g.
				// "lastName" becomes "Last Name"; other values pass through unchanged.
				if (sort.equals(columnNames[i])) {
					sort = columnDisplayNames[i];
				}
			}

			// What type of output is requested (Excel by default).
			String outputType = request.getParameter("outputType");
			if (outputType == null)
				outputType = "Excel";
			// Calling the static method from ReportUtil class:
			ReportUtil.generateReport(response, outputType, headerName, filteredBy, sort, columnDisplayNames, columnNames, records);
		}
		catch (Exception e) {
			// Report failures are logged and passed on so that the error is shown to the user.
			log.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}

		return null;
	}

}
