package com.evtario.security;

import com.evtario.action.ListPagerAction;
import com.evtario.web.util.ListPager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ListRolesAction extends ListPagerAction {

	/**
	 * Return the role <code>ListPager</code> kept in the session, creating
	 * it on first use.
	 * 
	 * @param request The HTTP servlet request we are processing
	 *  
	 */
	protected synchronized ListPager getListPager(HttpServletRequest request) {

		HttpSession session = request.getSession();

		String pagerName = "roleListPager";
		ListPager pager = null;

		pager = (ListPager) session.getAttribute(pagerName);

		if (pager == null) {
			pager = new RoleListPager();

			session.setAttribute(pagerName, pager);
		}

		return (pager);
	}
}
