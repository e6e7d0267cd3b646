/*
 * Sorts small bean lists with Collections.sort and the comparator SortCriteria.create builds from
 * a property name and a flag, then checks the resulting order.
 */
package com.evtario.util;

import static org.junit.Assert.assertEquals;

import com.evtario.sysmonui.alerts.AlertHistoryBean;
import com.evtario.user.UserBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/**
 * A list sorted by a getter, as the console's pagers sort their pages.
 */
public class SortCriteriaTest {

	@Test
	public void sortsDatesAscendingOldestFirst() {
		List<AlertHistoryBean> history = new ArrayList<AlertHistoryBean>();
		for (long time : new long[] { 2000L, 1000L }) {
			AlertHistoryBean logged = new AlertHistoryBean();
			logged.setTimeLogged(new Date(time));
			history.add(logged);
		}
		// The list starts as 2000 then 1000 ms; with true the 1000 ms date is expected first.
		Collections.sort(history, SortCriteria.create("timeLogged", true));
		assertEquals(1000L, history.get(0).getTimeLogged().getTime());
	}

	@Test
	public void userWithoutEmailLeavesTheOthersSorted() {
		List<UserBean> users = new ArrayList<UserBean>();
		for (String email : new String[] { "b@example.org", null, "a@example.org" }) {
			UserBean user = new UserBean();
			user.setEmail(email);
			users.add(user);
		}
		Collections.sort(users, SortCriteria.create("email", true));
		// Index 0 is not checked: with the two addresses expected at 1 and 2, the bean whose
		// e-mail is null must sort first.
		assertEquals("a@example.org", users.get(1).getEmail());
		assertEquals("b@example.org", users.get(2).getEmail());
	}
}
