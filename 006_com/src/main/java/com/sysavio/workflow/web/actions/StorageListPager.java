package com.sysavio.workflow.web.actions;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.web.util.ListPager;
import com.sysavio.workflow.web.util.Sort;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.sanmanager.SANManagement;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * Pages through the list of SAN drives for the storage list page.
 */

public class StorageListPager extends ListPager
{
    private static Log n2bbLog = LogFactory.getLog(StorageListPager.class);

    /**
     * New pagers sort by the "Name" column, ascending.
     */
    public StorageListPager()
    {
        setSort(new Sort("Name", true));
    }

    /*
     * Executes the search for the storage list page.
     */

    @Override
    @SuppressWarnings("unchecked")
    protected void executeSearch() throws N2bbException
    {
        n2bbLog.debug("enter");
        ServiceRegistry registry = ServiceRegistry.getDefault();
        SANManagement sanmanager = registry.lookup(SANManagement.class);
       
        // Loads every drive on each search; paging happens over this list.
        List list = sanmanager.getAllSANDrives();

		setList(list);
       
		  
    }

    /**
     * Left empty, so rows keep the order getAllSANDrives returns; the sort setting only names a
     * column.
     */
    @Override
    protected void applySort()
    {
        // no sorting is applied here
    }

}
