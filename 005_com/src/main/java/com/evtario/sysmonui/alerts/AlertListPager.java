/*
 * Pages the full alert list, sorted by alertIdentifier ascending by default. executeSearch ignores
 * any filter and always loads every alert from AlertManager. applySort orders that list in place.
 */
package com.evtario.sysmonui.alerts;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.SortCriteria;
import com.evtario.web.util.ListPager;
import com.sysavio.workflow.web.util.Sort;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertListPager extends ListPager
{
	private static Log n2bbLog = LogFactory.getLog(AlertListPager.class);
	
	public AlertListPager()
	{
		// set default sort
		setSort(new Sort("alertIdentifier",true));
	}

	protected void executeSearch()
		throws N2bbException
	{
		n2bbLog.debug("enter");
		List list = AlertManager.listAlerts();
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
			if (column.equals("alertPattern") || column.equals("alertType"))
			{
				criteria.setSecondaryMethodCriteria("getAlertIdentifier");
			}
			Collections.sort(list,criteria);
		}
		catch (Exception e)
		{
			n2bbLog.error(e.getMessage(),e);
		}
	}
}
