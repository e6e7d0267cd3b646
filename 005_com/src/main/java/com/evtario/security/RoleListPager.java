package com.evtario.security;

import com.sysavio.workflow.web.util.N2bbException;
import com.evtario.util.SortCriteria;
import com.evtario.web.util.ListPager;
import com.sysavio.workflow.web.util.Sort;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * List pager implementation for roles.
 */
public class RoleListPager extends ListPager {
    private static Logger n2bbLog = Logger.getLogger(RoleListPager.class);


    /**
     * Initializes state.
     */
    public RoleListPager() {
        // By default the list is sorted by role name, ascending.
        setSort(new Sort("n2RoleName", true));
    }

    /**
     * Executes the search for role records, puts the result in the list maintained by the superclass.
     *
     * @throws N2bbException  thrown if there is a problem talking to the SecurityManager
     */
    @Override
    protected void executeSearch()
    throws N2bbException {

        n2bbLog.debug("enter");

        // Each search replaces the whole list held by the superclass.
        List list = SecurityManager.getInstance().getRoleMap();
        setList(list);
    }

    /**
     * Performs application specific sorting.
     */
    @Override
    protected void applySort() {
        n2bbLog.debug("enter");

        try {
            String column = getSortColumn();
            n2bbLog.debug("column... " + column);

            n2bbLog.debug("ascending... " + getSortAscending());

            List list = getList();

            SortCriteria sort = getSortCriteria();

            // The list held by the superclass is sorted in place. Any failure is logged and not
            // rethrown to the caller.
            Collections.sort(list, sort);
        }catch (Exception e) {
            n2bbLog.error(e.getMessage(), e);
        }
    }
}
