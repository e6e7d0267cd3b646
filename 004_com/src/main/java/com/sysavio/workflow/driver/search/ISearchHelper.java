/*
 * Runs a SearchCriteria either to fetch the matching WorkflowProcess list or only to count the
 * matches.
 */
package com.sysavio.workflow.driver.search;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.List;

public interface ISearchHelper 
{
	List<WorkflowProcess> search(SearchCriteria criteria);
	int count(SearchCriteria criteria);
}
