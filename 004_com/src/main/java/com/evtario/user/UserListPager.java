/*
 * Pages the full user list: a search loads every user from UserManager, the pager starts sorted on
 * userName, and applySort sorts the list in place with the pager's SortCriteria, logging any
 * failure instead of throwing it.
 */
package com.evtario.user;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.SortCriteria;
import com.evtario.web.util.ListPager;
import com.sysavio.workflow.web.util.Sort;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UserListPager extends ListPager {

	private static Log n2bbLog = LogFactory.getLog(UserListPager.class);

	public UserListPager() {
		setSort(new Sort("userName", true));
	}

	protected void executeSearch() throws N2bbException {
		n2bbLog.debug("enter");
		List list =  UserManager.getInstance().listUsers();
		setList(list);
	}

	protected void applySort() {
		n2bbLog.debug("enter");
		try {
			String column = getSortColumn();
			n2bbLog.debug("column... " + column);
			n2bbLog.debug("ascending... " + getSortAscending());

			List list = getList();
			
			SortCriteria sort = getSortCriteria();
			
			// Status and role values repeat across users, so ties in those columns are ordered by
			// user name through getUserName.
			if (column.equals("status") || column.equals("roleName"))
				sort.setSecondaryMethodCriteria("getUserName");

			Collections.sort(list, sort);
		} catch (Exception e) {
			n2bbLog.error(e.getMessage(), e);
		}
	}

}
