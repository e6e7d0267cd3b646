/*
 * Drives the express search against a session proxy instead of a database and checks the SQL it
 * builds. The session proxy records the first argument of every call as the query text and hands
 * back a query proxy. That query proxy answers list with an empty list and returns itself for any
 * other call, so chained calls on the query keep working.
 */
package com.sysavio.workflow.driver.common.util;

import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.driver.search.SearchOperator;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.util.SearchCriteria;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.junit.Test;

public class ExpressSearchUtilTest {

	/**
	 * A case-insensitive search lowers the variable's and the node's name column as its values
	 * are lowered, so rows holding mixed-case text match.
	 */
	@Test
	public void ignoresCaseOnTheColumnsAsOnTheValues() {
		ValueParameter title = new ValueParameter("titleBrief", SearchType.STRING, true, "The Movie", SearchOperator.EQUAL);
		title.setIgnoreCase(true);
		SearchCriteria criteria = new SearchCriteria();
		criteria.addParameter(title);
		// The assertion on lower(n.name_) needs this node-name parameter to be searched
		// case-insensitively as well.
		criteria.addParameter(new ValueParameter("rootToken.node.name", SearchType.STRING, "Transcode", SearchOperator.EQUAL, true));
		final List<String> queries = new ArrayList<String>();
		final SQLQuery query = (SQLQuery) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SQLQuery.class },
				(proxy, method, args) -> "list".equals(method.getName()) ? Collections.emptyList() : proxy);
		Session session = (Session) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Session.class },
				(proxy, method, args) -> {
					queries.add((String) args[0]);
					return query;
				});
		ExpressSearchUtil.getInstance().expressSearch(criteria, session);
		// The two spaces before = belong to the expected text, so a change in the builder's
		// spacing fails these checks.
		assertTrue(queries.get(0), queries.get(0).contains("lower(v0.STRINGVALUE_)  = 'the movie'"));
		assertTrue(queries.get(0), queries.get(0).contains("lower(n.name_)  = 'transcode'"));
	}
}
