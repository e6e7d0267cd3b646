/*
 * Builds a process monitor whose counters each run a fresh count query: the given search criteria
 * plus one process status filter. Rates, the restarted count and the rate setter are inert,
 * returning 0 or doing nothing, so only status counts carry data.
 */
package com.sysavio.workflow.rest.services.internal;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.driver.monitor.IProcessMonitor;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;

public class StatisticsBuilder
{
  /**
   * Search service that answers every count query.
   */
  private IProcessSearchService service;

  public StatisticsBuilder(IProcessSearchService service)
  {
    this.service = service;
  }

  /**
   * The returned monitor holds the criteria and queries on every getter call, so values are live,
   * not a snapshot.
   */
  public IProcessMonitor getStatistics(final SearchCriteria criteria)
  {
    return new IProcessMonitor()
    {
      public void setMaxCreateRate(double ratePerMinute)
      {
      }

      public int getRunning()
      {
        // Running is the sum of two queries, e.g. 5 RUNNING plus 2 BUSY gives 7.
        return count(addStatus(criteria, ProcessStatus.RUNNING))
               + count(addStatus(criteria, ProcessStatus.BUSY));
      }

      public int getRestarted()
      {
        // Not backed by any query; always 0, like the create-rate getters.
        return 0;
      }

      public int getQueued()
      {
        return count(addStatus(criteria, ProcessStatus.QUEUED));
      }

      public int getPaused()
      {
        return count(addStatus(criteria, ProcessStatus.PAUSED));
      }

      public int getMaxCreateRatePerMinute()
      {
        return 0;
      }

      public double getMaxCreateRate()
      {
        return 0;
      }

      public int getFailed()
      {
        return count(addStatus(criteria, ProcessStatus.ERROR));
      }

      public int getCreated()
      {
        return count(addStatus(criteria, ProcessStatus.CREATED));
      }

      public int getCreateRatePerMinute()
      {
        return 0;
      }

      public double getCreateRate()
      {
        return 0;
      }

      public int getCompleted()
      {
        return count(addStatus(criteria, ProcessStatus.COMPLETED));
      }

      public int getCancelled()
      {
        return count(addStatus(criteria, ProcessStatus.CANCELLED));
      }

      public int getBranched()
      {
        return count(addStatus(criteria, ProcessStatus.BRANCHED));
      }

      public int getArchived()
      {
        return count(addStatus(criteria, ProcessStatus.ARCHIVED));
      }
    };
  }

  private int count(final SearchCriteria criteria)
  {
    return this.service.expressCount(criteria);
  }

  private SearchCriteria addStatus (final SearchCriteria criteria, final ProcessStatus status)
  {
    SearchCriteria clone = new SearchCriteria(criteria);
    // The status parameter goes on the new object, not on the captured criteria, so each getter
    // adds exactly one status to the same base.
    clone.addParameter(new ValueParameter("status", SearchType.PROCESSSTATUS, false,
      status.toString()));
    return clone;
  }
}
