/*
 * Returns the Elasticsearch-backed log service for every call, whatever server or mode is passed.
 */
package com.sysavio.workflow.log;

import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.SearchMode;

public final class WorkflowLogServiceFactory {
	public static IWorkflowLogService getLogService(final String rootDir, final CMSServer server, final SearchMode mode) {
		return new ElasticSearchLogServiceImpl(rootDir, server, mode);
	}
}
