package com.sysavio.workflow.core.loader;

import java.util.List;

/**
 * Entry points for loading work orders either by title or by work order id.
 */
public interface IWorkOrderLoader {
	/**
	 * Load WorkOrder by title ID
	 * 
	 * @param titleId
	 */
	void loadByTitle(String titleId);

	/**
	 * Load WorkOrder details by workOrder ID
	 * 
	 * @param workorderId
	 */
	void loadByWorkorderId(String workorderId);
	
	
	/**
	 * Load WorkOrder details for a list of workOrder IDs.
	 */
	void loadByWorkorderIds(List<String> workorderIds);
}
