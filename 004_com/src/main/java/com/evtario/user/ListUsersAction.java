/*
 * Supplies the pager for the user list: each HTTP session gets one UserListPager, created on its
 * first request and then reused from the userListPager session attribute.
 */
package com.evtario.user;

import com.evtario.action.ListPagerAction;
import com.evtario.web.util.ListPager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ListUsersAction extends ListPagerAction {

	protected synchronized ListPager getListPager(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String pagerName = "userListPager";

		ListPager pager = (ListPager)session.getAttribute("userListPager");
		if (pager == null) {
			pager = new UserListPager();
			session.setAttribute(pagerName, pager);
		}
		return pager;
	}
}
