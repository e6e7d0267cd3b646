package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;

import org.apache.log4j.Logger;

/**
 * Archival strategy based on template versions and processes. The strategy is implemented as follows:
 * <ol>
 * <li>Get all the latest templates registered with the system</li>
 * <li>If an older version of the template exists, count the active processes of that older version</li>
 * <li>If there are no such processes, the older version of the template is deleted from
 * the system. This is done for each older version.</li>
 * </ol>
 *
 */
public class VersionBasedArchivalStrategy implements IArchivalStrategy {
	
	private static final Logger logger = Logger.getLogger(VersionBasedArchivalStrategy.class);
	private ITemplateLoaderService loader;
	private IProcessSearchService search;
	
	public VersionBasedArchivalStrategy(ITemplateLoaderService loader,
			IProcessSearchService search) {
		this.loader = loader;
		this.search = search;
	}

	/**
	 * One pass over the latest version of every template name.
	 */
	public void archive() {
		for (WorkflowTemplate template : loader.getLatestTemplates()) {
			archive(template);
		}
	}

	public void archive(WorkflowTemplate template) {
		logger.info("Trying to delete older versions of template " + template);
		for (WorkflowTemplate previous : loader.getPreviousVersions(template)) {
			// A previous version with any process in one of these states is kept.
			int count = search.count(previous, 
					ProcessStatus.PAUSED,
					ProcessStatus.BUSY,
					ProcessStatus.RUNNING,
					ProcessStatus.CREATED,
					ProcessStatus.QUEUED,
					ProcessStatus.ERROR,
					ProcessStatus.BRANCHED);
			
			logger.info("Found " + count + " process(es) of template " + previous);
			
			// A failed delete is only logged, and the loop goes on with the next older version.
			try {
				if (count == 0) {
					// ok to delete
					loader.delete(previous);
				}
			} catch (DriverException e) {
				logger.warn("Failed to delete older versions of template " + template, e);
			}
		}
	}

}
