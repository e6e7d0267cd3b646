package com.sysavio.workflow.driver.search.elasticsearch;

import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.Service;

import java.util.List;
import java.util.Map;

/**
 * Search-index counterpart of work order persistence, exposed as a Service so that implementations
 * plug into the service framework.
 */
public interface IWFSElasticSearchPersistanceHelper extends Service {

	/**
	 * Saves the work order to the database
	 * 
	 * @param wo
	 *            - The work order to save
	 * @throws Exception
	 *             - Any errors that may occur during save
	 */
	public void save(WorkflowProcess wo) throws Exception;

	/**
	 * Saves the response to the database
	 * 
	 * @param response
	 *            - The Search Response to save
	 * @throws Exception
	 *             - Any errors that may occur during save
	 */
	public void save(WFSearchResult response) throws Exception;

	/**
	 * Deletes a process from the search index
	 * 
	 * @param processId
	 * @throws Exception
	 */
	public void delete(long processId) throws Exception;

	public void softDelete(long processId) throws Exception;

	/**
	 * Update the status of multiple Work Order Documents provided their IDs.
	 * 
	 * @param list
	 *            - the List of work order ids
	 * @return The list of work order ids that has been updated successfully.
	 */
	List<Long> bulkUpdateStatusArchived(List<Long> list);

	/**
	 * Takes parent work order ids. WFSEsArchivedRequestBuilder.searchChildWoIdsBuilder builds a
	 * query of this shape, matching only children in ERROR status.
	 */
	public Map<Long, Long> searchChildWoByParent(List<Long> wfsIdList) throws Exception;

}
