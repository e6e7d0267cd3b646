/*
 * Fetches all users through UserManager.listUsers, hands them to the pager as its list, and sorts
 * that list in place by the chosen column, starting with user name ascending.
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

/**
 * The inherited pager is expected to call executeSearch to fill the list and applySort to order
 * it.
 */
public class UserListPager extends ListPager {
 	private static Log n2bbLog = LogFactory.getLog(UserListPager.class);
 	
 	public UserListPager() {
 		//set default sorting to user name in ascending order
 		setSort(new Sort("userName", true));
 	}
 	
	protected void executeSearch() throws N2bbException {
        n2bbLog.debug("enter");

		UserManager mgr = UserManager.getInstance();
		List userList = mgr.listUsers();
		setList(userList);
	}


	protected void applySort() {
        n2bbLog.debug("enter");
		
        try
        {
        	String column = getSortColumn();
        	n2bbLog.debug("column... " + column);
        	
        	n2bbLog.debug("ascending... " + getSortAscending());
        	
        	List userList = this.getList();  
            
            SortCriteria sortCriteria = this.getSortCriteria();
            // Status and role values repeat across many users, so user name is added as a
            // secondary criterion to order rows that tie.
            if(column.equals("status") || column.equals("roleName"))
            {
                 sortCriteria.setSecondaryMethodCriteria("getUserName");
            }
            
            // Any failure here, including a null column or list, is only logged, so the list keeps
            // its previous order.
            Collections.sort(userList, sortCriteria);

        }//end try
        
        catch(Exception ex)
        {
        	n2bbLog.error(ex.getMessage(), ex);
        } //end catch(Exception ex) 		
	}
	
}
