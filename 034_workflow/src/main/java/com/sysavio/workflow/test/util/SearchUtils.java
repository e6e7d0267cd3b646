/*
 * Finds workflow processes that match one template name and one operational status and that
 * started no earlier than the current day. A SearchCriteria is built from three parameters (status
 * list, template name list, start time range with only a lower bound). It is passed to the
 * IProcessSearchService found in the default ServiceRegistry. Each search hit is then turned into
 * a WorkflowProcess through ProcessUtils.get, using its process id.
 */
package com.sysavio.workflow.test.util;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.util.SearchCriteria;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds static helpers only; the private constructor stops instances being made.
 */
public class SearchUtils {

    /**
     * Hidden constructor
     */
    private SearchUtils() {

    }

    /**
     * Search By template and status.
     *
     * @param template
     *            the template
     * @param status
     *            the status
     * @return the List
     */
    @SuppressWarnings("deprecation")
    public static List<WorkflowProcess> searchByTemplateAndStatus(String template, ProcessStatus status) {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // Only the calendar day in the default time zone is kept, so the lower bound carries no
        // time of day.
        String simpleDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
        SearchCriteria criteria = new SearchCriteria();
        ListParameter parameter = new ListParameter("operationalStatus", SearchType.PROCESSSTATUS);
        parameter.addValues(new Object[] { status });
        criteria.addParameter(parameter);
        ListParameter nameParameter = new ListParameter("processDefinition.name", SearchType.STRING);
        nameParameter.addValues(new Object[] { template });
        criteria.addParameter(nameParameter);
        // Only setFrom is called, so the range has a lower bound and no upper one.
        RangeParameter rangeParam = new RangeParameter("startTime", SearchType.DATE, false);
        rangeParam.setFrom(simpleDate);
        criteria.addParameter(rangeParam);

        // The service is looked up on every call rather than cached.
        List<WFSearchResult> results = ServiceRegistry.getDefault().lookup(IProcessSearchService.class)
                .expressSearch(criteria);
        List<WorkflowProcess> processesOfState = new ArrayList<WorkflowProcess>();
        // Results keep the search order; an empty search gives an empty list.
        for (WFSearchResult result : results) {
            processesOfState.add(ProcessUtils.get(result.getProcessId()));
        }
        return processesOfState;

    }

}
