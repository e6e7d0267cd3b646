/*
 * Writes a report of all alerts with six columns, taking the rows and sort column from the alert
 * list pager. When no pager is found it falls back to a new AlertListPager.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.AbstractAction;
import com.sysavio.workflow.web.util.ListPage;
import com.evtario.web.util.ListPager;
import com.evtario.web.util.ReportUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ReportAlertsAction extends AbstractAction {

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

		try {

			ListPager pager = ListAlertsAction.getAlertListPager(request);

			// The fallback pager keeps the report from failing; the missing pager is only logged.
			if(pager == null) {
				log.error("no pager in session");
				pager = new AlertListPager();
			}

			// Page 1 holds every alert while whole-list mode is on, so the report is not limited
			// to one screen page; the mode is cleared right after.
			pager.setShowWholeList(true);

			ListPage page = pager.getPage(1);

			List alerts = page.getPageData();

			pager.setShowWholeList(false);

			String[][] filteredBy = null;
            String[] columnDisplayNames = new String[] {

                "Alert Identifier",
                "Alert Pattern",
                "Threshold",
                "Frequency",
                "Email",
                "SNMP"

            };
            // Each entry pairs by index with columnDisplayNames, so both arrays must keep the same
            // length and order; e.g. index 2 is "formattedThreshold" under "Threshold".
            String[] columnNames = new String[] {

                "alertIdentifier",
                "alertPattern",
                "formattedThreshold",
                "formattedFrequency",
                "email",
                "sNMP"

            };
			String headerName = "List Alerts";

			// Replaces the property name with its label, e.g. "sNMP" becomes "SNMP"; names not
			// listed pass through unchanged.
			String sort = pager.getSortColumn();
			for(int i=0; i<columnNames.length; i++) {
				if(sort.equals(columnNames[i])) {
					sort = columnDisplayNames[i];
				}
			}

			// Defaults to Excel only when the parameter is absent.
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
				alerts);

		} catch(Exception e) {

			log.error(e.getMessage(), e);
			throw e;

		}

		return null;

	}	// end executeAction()

}	// end class ReportAlertsAction
