/*
 * Builds a downloadable alert history report from the rows held by the alert history list pager.
 * It reads the pager's filter values to describe the report and temporarily switches the pager to
 * whole-list mode so every row comes back as page 1. It then maps the sort column to its display
 * label and hands everything to ReportUtil, which writes the output in the requested format.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.AbstractAction;
import com.sysavio.workflow.web.util.ListFilter;
import com.sysavio.workflow.web.util.ListPage;
import com.evtario.web.util.ListPager;
import com.evtario.web.util.ReportUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReportAlertHistoryAction extends AbstractAction {

	////////////////////////////////////////////////////////////////////////////
	//																			//
	//	Protected Methods														//
	//																			//
	////////////////////////////////////////////////////////////////////////////

	protected ActionForward executeAction(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception
	{
		log.debug("enter");

		ListPager pager;

		try {

			pager = ListAlertHistoryAction.getAlertHistoryListPager(request);

			Date startDate = null;
			Date endDate = null;
			String identifier = null;
			String pattern = null;
			String actionTaken = null;

			// The filter may be absent; then every filter value stays null and the report shows
			// the defaults set below.
			ListFilter filter = pager.getFilter();
			if(filter != null) {

				startDate = (Date)filter.get("startDate");
				endDate = (Date)filter.get("endDate");
				identifier = (String)filter.get("identifier");
				pattern = (String)filter.get("pattern");
				actionTaken = (String)filter.get("actionTaken");

			}

			// Blank or whitespace-only text filters are shown as "All" in the report header, e.g.
			// an identifier of " " becomes "All".
			if(isEmpty(identifier)) {
				identifier = "All";
			}
			if(isEmpty(pattern)) {
				pattern = "All";
			}
			if(isEmpty(actionTaken)) {
				actionTaken = "All";
			}

			// Whole-list mode makes page 1 hold every row, so the report is not cut to the
			// on-screen page size; the flag is cleared right after so later users of this pager
			// get normal paging again.
			pager.setShowWholeList(true);

			ListPage page = pager.getPage(1);

			List packages = page.getPageData();

			pager.setShowWholeList(false);

			DateFormat df = DateFormat.getDateInstance();

			// Each row is a label and value pair; a null date prints "None", and other dates use
			// the default-locale date format.
			String[][] filteredBy = new String[][] {

				{"Start Date", (startDate == null ? "None" : df.format(startDate))},
				{"End Date", (endDate == null ? "None" : df.format(endDate))},
				{"Alert Indentifier", identifier},
				{"Alert Pattern", pattern},
				{"Action Taken", actionTaken}

			};
            String[] columnDisplayNames = new String[] {

                "Time Logged",
                "Alert Identifier",
                "Alert Pattern",
                "Action Taken"

            };
            String[] columnNames = new String[] {

                "timeLogged",
                "alertIdentifier",
                "alertPattern",
                "actions"

            };
			String headerName = "Alert History";

			// Turns the pager's property name into the matching column label, e.g. "timeLogged"
			// becomes "Time Logged"; a name not in columnNames is passed on unchanged.
			String sort = pager.getSortColumn();
			for(int i=0; i<columnNames.length; i++) {
				if(sort.equals(columnNames[i])) {
					sort = columnDisplayNames[i];
				}
			}

			// Only a missing parameter falls back to Excel; any other value, including an empty
			// one, is handed to ReportUtil as given.
			String outputType = request.getParameter("outputType");
			if(outputType == null) {
				outputType = "Excel";
			}

			ReportUtil.generateReport(
				response,
				outputType,
				headerName,
				filteredBy,
				sort,
				columnDisplayNames,
				columnNames,
				packages);

		} catch(Exception e) {

			log.error(e.getMessage(), e);
			throw e;

		}

		// Returns null because the report is written straight to the response; errors are
		// logged and rethrown.
		return null;

	}	// end executeAction()

	private boolean isEmpty(String s) {

		if((s == null) || s.trim().equals("")) {
			return true;
		}

		return false;

	}	// end isEmpty()

}	// end class ReportAlertHistoryAction
