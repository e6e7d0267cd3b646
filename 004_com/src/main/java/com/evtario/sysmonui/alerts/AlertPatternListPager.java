/*
 * Supplies the alert pattern list to the ListPager base class: executeSearch loads the
 * AlertPatternBean list from AlertManager.getAlertPatterns, and applySort orders that list in
 * place using the base class's current sort settings, starting from a sort on the name column.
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

public class AlertPatternListPager extends ListPager
{

   private static Log n2bbLog = LogFactory.getLog(AlertPatternListPager.class); 
   
   public AlertPatternListPager()
   {
      setSort(new Sort("name", true));
   }

   protected void executeSearch() throws N2bbException
   {
      n2bbLog.debug("enter");
      List list = AlertManager.getAlertPatterns();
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
         
         SortCriteria sort = getSortCriteria();
         // Rows with equal patterns are then ordered by name as a tie-breaker.
         if (column.equals("pattern"))
         {
            sort.setSecondaryMethodCriteria("name");
         }
         
         Collections.sort(list, sort);
      }
      
      catch (Exception e)
      {
         // Sort errors, including a null column, are only logged and are not passed to the caller.
         n2bbLog.error(e.getMessage(), e);
      }
   }
}
