/*
 * Serves pages of storage resources through the ListPagerAction flow, keeping one StorageListPager
 * per HTTP session so paging and sort state carry over between requests.
 */
package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.web.util.ListPager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

// Action class for getting pages of storage resources.
public class ListStorageAction extends ListPagerAction {
    /**
     * Calls are serialized on this action instance.
     */
    @Override
    protected synchronized ListPager getListPager(HttpServletRequest request) {
        return getStorageListPager(request);
    }
    
    
    /**
     * Creates the pager on first use and stores it in the session under the key "Name"; later
     * requests in that session reuse it.
     */
    protected static ListPager getStorageListPager(HttpServletRequest request) {
        HttpSession session = request.getSession();
        final String LIST_PAGER = "Name";
        ListPager pager =
                (ListPager) session.getAttribute(LIST_PAGER);
        if (pager == null) {
            pager = new StorageListPager();
            session.setAttribute(LIST_PAGER, pager);
        }
        return pager;
    }

	protected String getDefaultSortColumn() {
		return "Name";
	}
}
