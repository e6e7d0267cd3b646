/*
 * Supplies the paged list and filter choices for the alert history page, on top of
 * ListPagerAction. The pager is kept in the HTTP session under a fixed attribute name, created on
 * first use and sorted by timeLogged by default. setAttributes puts the alert history identifiers
 * and patterns from AlertManager into the session; if a lookup fails it records error messages and
 * stores an empty set instead.
 */
package com.evtario.sysmonui.alerts;

import com.evtario.action.ListPagerAction;
import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.web.util.ListPager;

import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public class ListAlertHistoryAction extends ListPagerAction {

	protected synchronized ListPager getListPager(HttpServletRequest request) {
		return getAlertHistoryListPager(request );
	}
	
	/**
	 * Gets the pager or creates it, so later requests in the same session reuse the same pager
	 * object and keep their paging and sort state; it is static so other code can reach that same
	 * session pager.
	 */
	protected static ListPager getAlertHistoryListPager(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String pagerName = "alertHistoryListPager";
		ListPager pager = (ListPager) session.getAttribute(pagerName);
		if (pager == null) { 
			pager = new AlertHistListPager();
			session.setAttribute(pagerName, pager);
		}
		return pager;
	}

	protected String getDefaultSortColumn() {
		return "timeLogged";
	}

	protected void setAttributes(HttpServletRequest request, ActionErrors errors) {
		request.getSession().setAttribute("identifiers", getIdentifiers(errors));
		request.getSession().setAttribute("patterns", getPatterns(errors));
	}

	/**
	 * On N2bbException it adds two global messages, a fixed key and then the exception's error
	 * code, and returns an empty TreeSet so the session attribute is never left null.
	 */
	public static TreeSet getIdentifiers(ActionErrors errors) {
		try {
			return AlertManager.getAlertHistoryIdentifiers();
		} 
		catch (N2bbException e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.alertHistoryAction.identifiers"));
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(e.getErrorCode()));
		}
		return new TreeSet();
	}

	/**
	 * Handles failure the same way as getIdentifiers, with its own fixed message key.
	 */
	public static TreeSet getPatterns(ActionErrors errors) {
		try {
			return AlertManager.getAlertHistoryPatterns();
		} 
		catch (N2bbException e) {
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.alertHistoryAction.patterns"));
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(e.getErrorCode()));
		}
		return new TreeSet();
	}

}
