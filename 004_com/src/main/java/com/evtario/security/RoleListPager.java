/*
 * Supplies role rows to the ListPager base class. The constructor sets a default sort on
 * n2RoleName, executeSearch loads the list from SecurityManager's role map, and applySort orders
 * that loaded list in place with the base class's SortCriteria.
 */
package com.evtario.security;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.SortCriteria;
import com.evtario.web.util.ListPager;
import com.sysavio.workflow.web.util.Sort;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class RoleListPager extends ListPager {
	
	private static Logger n2bbLog = Logger.getLogger(RoleListPager.class);
	
    public RoleListPager() {

    	setSort(	new Sort("n2RoleName", true) );
    	
	}

	protected void executeSearch() throws N2bbException {
		n2bbLog.debug("enter");

		List list= SecurityManager.getInstance().getRoleMap();
		setList(list);
	}
	
    protected void applySort(  ) {
    	n2bbLog.debug("enter");

    	try
    	{
	    	String column = getSortColumn();
	    	n2bbLog.debug("column... " + column);
	    	n2bbLog.debug("ascending... " + getSortAscending());
	    	List list = getList();
	    	
	    	SortCriteria sort = getSortCriteria();
            
	    	// Sorts the list in place; any failure, such as an uncomparable element, is only
	    	// logged, so the request carries on.
	    	Collections.sort(list, sort);
			
    	} catch(Exception e)
    	{
    	    n2bbLog.error( e.getMessage(), e);
    	}
    }
    

	}
