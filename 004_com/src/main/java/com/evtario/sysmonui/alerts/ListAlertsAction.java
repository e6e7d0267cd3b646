/*
 * Lists alerts through a pager created once per session, sorted by alertIdentifier by default.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.ListPagerAction;
import com.evtario.web.util.ListPager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ListAlertsAction extends ListPagerAction {
    /**
     * Synchronized on the action instance, so concurrent requests do not create two pagers.
     */
    protected synchronized ListPager getListPager(HttpServletRequest request) {
        return getAlertListPager(request);
    }

    protected static ListPager getAlertListPager(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String pagerName = "alertListPager";
        ListPager lp = (ListPager)session.getAttribute(pagerName);
        if (lp == null) {
            lp = new AlertListPager();
            session.setAttribute(pagerName, lp);
        }
        return lp;
    }

    protected String getDefaultSortColumn() {
        return "alertIdentifier";
    }
}
