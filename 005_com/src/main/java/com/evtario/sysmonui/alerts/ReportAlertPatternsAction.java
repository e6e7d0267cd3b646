/*
 * Writes a report of every alert pattern, with name and pattern columns, using the pattern list
 * pager's current sort order.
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

public class ReportAlertPatternsAction extends AbstractAction {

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

			ListPager pager = ListAlertPatternsAction.getAlertPatternListPager(request);

			// Without a pager a fresh AlertPatternListPager is used, whose constructor sorts by
			// "name" ascending, so the report still comes out instead of failing.
			if(pager == null) {
				log.error("no pager in session");
				pager = new AlertPatternListPager();
			}

			// Whole-list mode puts all patterns on page 1; it is switched off again once the rows
			// are taken.
			pager.setShowWholeList(true);

			ListPage page = pager.getPage(1);

			List alerts = page.getPageData();

			pager.setShowWholeList(false);

			// No filter values are gathered for this report, so filteredBy is null.
			String[][] filteredBy = null;
            String[] columnDisplayNames = new String[] {

                "Name",
                "Pattern"

            };
            String[] columnNames = new String[] {

                "name",
                "pattern"

            };
			String headerName = "List Alert Patterns";

			// Maps "name" to "Name" and "pattern" to "Pattern" for the report's sort label; other
			// names pass through unchanged.
			String sort = pager.getSortColumn();
			for(int i=0; i<columnNames.length; i++) {
				if(sort.equals(columnNames[i])) {
					sort = columnDisplayNames[i];
				}
			}

			// A missing outputType defaults to Excel.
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

}	// end class ReportAlertPatternsAction
