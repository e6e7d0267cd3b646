/*
 * Lists alert history through a pager kept in the user's session. The pager is created on first
 * use, and the filter action reuses it to install filters. Before the list page renders, the
 * action loads the distinct identifiers and patterns from AlertManager into the session for the
 * filter drop-downs. A lookup failure becomes page errors plus an empty set, not an exception.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.ListPagerAction;
import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.web.util.ListPager;

import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ListAlertHistoryAction extends ListPagerAction {
    /**
     * Synchronized on the action instance, so two requests cannot both find no pager and create
     * separate ones at the same moment.
     */
    protected synchronized ListPager getListPager(HttpServletRequest request) {
        return getAlertHistoryListPager(request);
    }

    /**
     * Static so that FilterAlertHistoryAction can reach the same session pager. It is created
     * lazily and then reused for the rest of the session.
     */
    protected static ListPager getAlertHistoryListPager(HttpServletRequest request) {
        HttpSession session = request.getSession();
        String pagerName = "alertHistoryListPager";
        ListPager lp = (ListPager)session.getAttribute(pagerName);
        if (lp == null) {
            lp = new AlertHistListPager();
            session.setAttribute(pagerName, lp);
        }
        return lp;
    }

    /**
     * Sorts by the timeLogged column when the request names no sort column.
     */
    protected String getDefaultSortColumn() {
        return "timeLogged";
    }

    /**
     * The sets go into the session, not the request, so they remain available after redirects to
     * the filter page.
     */
    protected void setAttributes(HttpServletRequest request,
                                 ActionErrors errors) {
        request.getSession().setAttribute("identifiers", getIdentifiers(errors));
        request.getSession().setAttribute("patterns", getPatterns(errors));
    }

    /**
     * On failure, adds a general message and one keyed by the exception's error code, then returns
     * an empty set so the page can still render.
     */
    public static TreeSet getIdentifiers(ActionErrors errors) {
        try {
            return AlertManager.getAlertHistoryIdentifiers();
        }
        catch (N2bbException e) {
            errors.add(ActionErrors.GLOBAL_ERROR,
                       new ActionError("error.alertHistoryAction.identifiers"));
            errors.add(ActionErrors.GLOBAL_ERROR,
                       new ActionError(e.getErrorCode()));
            return new TreeSet();
        }
    }

    /**
     * Same fallback as getIdentifiers, with a message specific to patterns.
     */
    public static TreeSet getPatterns(ActionErrors errors) {
        try {
            return AlertManager.getAlertHistoryPatterns();
        }
        catch (N2bbException e) {
            errors.add(ActionErrors.GLOBAL_ERROR,
                       new ActionError("error.alertHistoryAction.patterns"));
            errors.add(ActionErrors.GLOBAL_ERROR,
                       new ActionError(e.getErrorCode()));
            return new TreeSet();
        }
    }
}
