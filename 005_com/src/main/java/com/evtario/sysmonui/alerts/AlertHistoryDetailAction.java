/*
 * Shows one alert history row chosen by page and position. It turns the request's 1-based pageNo
 * and in-page index into a list position in the alert history pager and stores that bean as the
 * alertHistoryBean request attribute. When no pager is found, it logs an error and forwards with
 * an empty bean instead.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.AbstractAction;
import com.evtario.web.util.ListPager;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class AlertHistoryDetailAction extends AbstractAction
{
    protected ActionForward executeAction(ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
        throws Exception
	{
		AlertHistoryBean historyBean = null;
		
		ListPager pager = ListAlertHistoryAction.getAlertHistoryListPager(request);
		if (pager == null)
		{
			log.error("no pager in session");
			historyBean = new AlertHistoryBean();
		}
		else
		{
			// get page num, page size, and index on page
			int pageNo = Integer.parseInt(request.getParameter("pageNo"));
			int pageSize = pager.getPageSize();
			int pageIndex = Integer.parseInt(request.getParameter("index"));

			// calculate index of row in list
			int index = ((pageNo-1)*pageSize) + pageIndex;
		
			log.debug("pageNo... " + pageNo);
			log.debug("perPage... " + pageSize);
			log.debug("pageIndex... " + pageIndex);
			log.debug("index... " + index);
			log.debug("list size... " + pager.getListSize());
			
			// get history bean
			List list = pager.getList();
			// A missing pageNo or index parameter throws NumberFormatException, and a position
			// past the list end throws IndexOutOfBoundsException; both propagate out of
			// executeAction.
			historyBean = (AlertHistoryBean)list.get(index);
		}
		request.setAttribute("alertHistoryBean",historyBean);

        return (mapping.findForward("success"));
    }
}
