package com.sysavio.workflow.web.actions;

import com.evtario.action.ListPagerAction;
import com.evtario.web.util.ListPager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ListStorageAction extends ListPagerAction {
	
	/**
	 * Synchronized to guarantee that there is only one
	 * StorageListPager instance in the session.
	 * 
	 * @param request
	 *            the http servlet request
	 * 
	 * @return the storage list pager stored in the session
	 */
	protected synchronized ListPager getListPager(HttpServletRequest request) {
		return getStorageListPager(request);
	}

	protected static ListPager getStorageListPager(HttpServletRequest request) {
		HttpSession session = request.getSession();
		String pagerName = "Name";
		ListPager pager = (ListPager) session.getAttribute(pagerName);
		if (pager == null) {
			pager = new StorageListPager();
			session.setAttribute(pagerName, pager);
		}
		return pager;
	}

	protected String getDefaultSortColumn() {
		return "Name";
	}
}
