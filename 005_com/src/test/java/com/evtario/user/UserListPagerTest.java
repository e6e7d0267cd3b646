package com.evtario.user;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.web.util.Sort;
import com.sysavio.workflow.web.util.ListPage;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The user list: sorted by the chosen column, paged, with the page number kept in range.
 */
public class UserListPagerTest {

	/**
	 * The pager with the user_data rows replaced by fixed users.
	 */
	private static class FixedUsersPager extends UserListPager {
		protected void executeSearch() {
			setList(Arrays.asList(user("carol", "Zed", "active"), user("alice", "Young", "inactive"),
					user("bob", "Young", "active")));
		}
	}

	private static UserBean user(String userName, String lastName, String status) {
		UserBean bean = new UserBean();
		bean.setUserName(userName);
		bean.setLastName(lastName);
		bean.setStatus(status);
		return bean;
	}

	private static String names(ListPage page) {
		StringBuilder sb = new StringBuilder();
		for (Object o : page.getPageData())
			sb.append(((UserBean) o).getUserName()).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void pagesUsersByUserNameAndClampsThePageNumber() throws Exception {
		UserListPager pager = new FixedUsersPager();
		pager.setPageSize(2);

		ListPage first = pager.getPage(1);
		assertEquals("alice bob", names(first));
		assertEquals(2, first.getTotalPages());

		ListPage beyond = pager.getPage(7);
		assertEquals(2, beyond.getCurrentPage());
		assertEquals("carol", names(beyond));
	}

	@Test
	public void sortsByStatusThenUserName() throws Exception {
		UserListPager pager = new FixedUsersPager();

		ListPage page = pager.getPage(new Sort("status", true));

		assertEquals("bob carol alice", names(page));
		List<?> all = pager.getAll(new Sort("lastName", false));
		assertEquals(3, all.size());
	}
}
