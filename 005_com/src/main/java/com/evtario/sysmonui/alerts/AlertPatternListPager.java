package com.evtario.sysmonui.alerts;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.SortCriteria;
import com.evtario.web.util.ListPager;
import com.sysavio.workflow.web.util.Sort;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Pager over the alert patterns from AlertManager, sorted by name when first shown.
 */
public class AlertPatternListPager extends ListPager {

	private static Log n2bbLog = LogFactory.getLog(AlertPatternListPager.class);

	// default constructor
	public AlertPatternListPager() {

		// set up the default sort column and sort direction
		setSort(new Sort("name", true));

	}	//	end constructor

	////////////////////////////////////////////////////////////////////////////
	//																			//
	//	Protected Methods														//
	//																			//
	////////////////////////////////////////////////////////////////////////////

	/**
     * This method executes a search and sets the results list on this pager
     *
	 * @throws N2bbException
     */
    protected void executeSearch()
    	throws N2bbException
    {
        n2bbLog.debug("enter");

        // The whole pattern list is loaded here, and paging and sorting then work on this
        // in-memory list.
        List list = AlertManager.getAlertPatterns();
        setList(list);

    }   //  end executeSearch()

    /**
     * This method applies the sort options set on this pager
     * to the results set.
     */
    protected void applySort()
    {
        n2bbLog.debug("enter");

        // Any failure, including a null sort column, is only logged and the list is not reordered.
        try
        {
            String column = getSortColumn();
            n2bbLog.debug("column... " + column);
            n2bbLog.debug("ascending... " + getSortAscending());

            List list = getList();
            SortCriteria sort = getSortCriteria();
            // Sorting by pattern uses name as the secondary key, so rows with the same pattern
            // still keep a steady order.
            if(column.equals("pattern"))
            {
                sort.setSecondaryMethodCriteria("name");
            }
            Collections.sort(list, sort);
        }
        catch(Exception e) {

        	n2bbLog.error(e.getMessage(), e);

        }

    }   //  end applySort()

}	//	end class AlertPatternListPager
