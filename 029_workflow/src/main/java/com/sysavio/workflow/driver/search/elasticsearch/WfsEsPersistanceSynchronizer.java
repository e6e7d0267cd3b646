/*
 * Brings the search index in line with the relational store for one process id. When flagged for
 * deletion it removes the index entry. Otherwise it reloads the process through the registered
 * persistence service and saves it to the index, or deletes the entry if the process no longer
 * exists. Errors are logged and not rethrown.
 */
package com.sysavio.workflow.driver.search.elasticsearch;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;

import org.apache.log4j.Logger;

public class WfsEsPersistanceSynchronizer implements Runnable {
	private static Logger LOGGER = Logger.getLogger(WfsEsPersistanceSynchronizer.class);

	private Long processId;
	private IWFSElasticSearchPersistanceHelper espHelper;
	private boolean forDeletion;

	public WfsEsPersistanceSynchronizer(Long processId, IWFSElasticSearchPersistanceHelper helper, boolean forDeletion) {
		this.processId = processId;
		this.espHelper = helper;
		this.forDeletion = forDeletion;
	}

	@Override
	public void run() {

		try {
			if (forDeletion) {
				espHelper.delete(processId);
			} else {
				WorkflowProcess proc = ServiceRegistry.getDefault().lookup(IPersistenceService.class).get(processId);
				// A process missing from the store is removed from the index so a stale document
				// does not remain searchable.
				if (proc == null) {

					LOGGER.info("Process [id:" + processId
							+ "] found in failed-to-save queue but is not found in RDBMS. Forcing Delete from Elastic Search.");
					espHelper.delete(processId);
				} else
					espHelper.save(proc);
			}
		} catch (Exception e) {
			// The exception is swallowed, so the thread running this task carries on, and no retry
			// happens here.
			LOGGER.error("Could not synchronize process[" + processId + "] with Elastic Search", e);
		}
	}
}
