/*
 * Lists alert patterns through a pager created once per session under "alertPatternListPager" and
 * sorted by name by default.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.ListPagerAction;
import com.evtario.web.util.ListPager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ListAlertPatternsAction extends ListPagerAction {
    protected ListPager getListPager(HttpServletRequest request) {
        return getAlertPatternListPager(request);
    }

    /**
     * The pager is created on first request and reused for the rest of the session.
     */
    protected static ListPager getAlertPatternListPager(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String pagerName = "alertPatternListPager";
        ListPager lp = (ListPager)session.getAttribute(pagerName);
        if (lp == null) {
            lp = new AlertPatternListPager();
            session.setAttribute(pagerName, lp);
        }
        return lp;
    }

    protected String getDefaultSortColumn() {
        return "name";
    }
}
