package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.Date;
import java.util.List;

/**
 * Searches and counts workflow processes.
 */
public interface IProcessSearchService extends Service
{
    /**
     * Returns a collection of processes which are currently in given state.
     *
     * @param status the state of processes to search by
     * @return processes in the given state
     */
    List<WorkflowProcess> findAllByStatus(ProcessStatus status);

    /**
     * Returns a collection of processes which are currently in any given state
     *
     * @param statuses list of statuses to search by
     * @return processes in any of the given states
     */
    List<WorkflowProcess> findAllByStatus(List<ProcessStatus> statuses);

    /**
     * Returns a collection of processes which are currently in any given state
     *
     * @param statuses array of statuses to search by
     * @return processes in any of the given states
     */
    List<WorkflowProcess> findAllByStatus(ProcessStatus... statuses);

    /**
     * Executes processes search per the given criteria.
     *
     * @param searchCriteria criteria object with a list of search parameters
     * @return list of process that matches search criteria
     */
    List<WorkflowProcess> search(SearchCriteria searchCriteria);


    /**
     * Counts processes in the requested state.
     *
     * @param status the state to be in
     * @return count of process with specified status
     *
     */
    int count(ProcessStatus status);

    /**
     * Counts processes in the requested state.
     *
     * @param status the state to be in
     * @param date date to condition on
     * @return count of process with specified status and date
     *
     */
    int count(ProcessStatus status,Date date);


    /**
     * Counts the amount of processes in each of the specified states.
     *
     * @param statuses list of process statuses
     * @return count of process in given states in any combination
     *
     */
    int count(List<ProcessStatus> statuses);

    /**
     * Counts all specified process in each given state.
     *
     * @param template workflow template to find process for
     * @param statuses list of process statuses to count against
     * @return count of template's process per list
     *
     */
    int count(WorkflowTemplate template, ProcessStatus... statuses);

    /**
     * Executes search per the given criteria and return count of search result.
     *
     * @param searchCriteria criteria to execute search
     * @return number of processes matching specified search criteria
     *
     */
    int count(SearchCriteria searchCriteria);

}
