/*
 * Pages alert history records, newest first by default. executeSearch loads every record when no
 * filter is set; otherwise it passes the filter's startDate, endDate, identifier, pattern and
 * actionTaken entries to AlertManager. applySort orders the loaded list in place with the pager's
 * SortCriteria.
 */
package com.evtario.sysmonui.alerts;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.SortCriteria;
import com.sysavio.workflow.web.util.ListFilter;
import com.evtario.web.util.ListPager;
import com.sysavio.workflow.web.util.Sort;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertHistListPager extends ListPager
{
	private static Log n2bbLog = LogFactory.getLog(AlertHistListPager.class);
	
	public AlertHistListPager()
	{
		// set default sort, newest first
		setSort(new Sort("timeLogged",false));
	}

	protected void executeSearch()
		throws N2bbException
	{
		n2bbLog.debug("enter");
		ListFilter filter = getFilter();
		List list = null;
		if (filter == null)
		{
			list = AlertManager.listAlertHistory();
		}
		else
		{
			// The filter entries are cast by key, so an entry of another type throws
			// ClassCastException out of executeSearch.
			Date startDate = (Date)filter.get("startDate");
			Date endDate = (Date)filter.get("endDate");
			String alertIdentifier = (String)filter.get("identifier");
			String alertPattern = (String)filter.get("pattern");
			String actionTaken = (String)filter.get("actionTaken");
			list = AlertManager.listAlertHistory(startDate,endDate,alertIdentifier,alertPattern,actionTaken);
		}
		setList(list);
	}

	protected void applySort()
	{
		n2bbLog.debug("enter");

		try
		{
			String column = getSortColumn();
			n2bbLog.debug("column... " + column);
			n2bbLog.debug("ascending... " + getSortAscending());
			List list = getList();
			SortCriteria criteria = getSortCriteria();
			// set secondary sort method
			if (!column.equals("timeLogged"))
			{	
				criteria.setSecondaryMethodCriteria("getTimeLogged");
			}
			Collections.sort(list,criteria);
		}
		catch (Exception e)
		{
			n2bbLog.error(e.getMessage(),e);
		}
	}
}
