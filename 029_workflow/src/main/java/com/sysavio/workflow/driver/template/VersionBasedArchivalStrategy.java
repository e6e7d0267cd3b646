/*
 * Deletes older versions of workflow templates once no process of that version is still in any of
 * the listed statuses. archive() walks the loader's latest templates and runs the per-template
 * pass on each. For every previous version, that pass skips any version used as a subprocess by a
 * different template, counts its processes through the search service, and deletes it only when
 * the count is zero. A failed delete is logged and the loop moves on to the next version.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.node.ProcessState;

/**
 * Template version based archival strategy class.
 */
public class VersionBasedArchivalStrategy implements IArchivalStrategy {

	/** Logger. */
	private static final Logger logger = 
		Logger.getLogger(VersionBasedArchivalStrategy.class);
	
	/** Template loader service reference. */
	private ITemplateLoaderService loader;

	/** Process search service reference. */
	private IProcessSearchService search;
	
	/** 
	 * Constructor.
	 * 
	 * @param loader template loader service reference
	 * @param search process search service reference
	 */
	public VersionBasedArchivalStrategy(final ITemplateLoaderService loader,
			final IProcessSearchService search) {
		this.loader = loader;
		this.search = search;
	}
	
	
	/** {@inheritDoc} */
	public void archive() {
		for (WorkflowTemplate template : loader.getLatestTemplates()) {
			archive(template);
		}
	}

	
	/** {@inheritDoc} */
	public void archive(final WorkflowTemplate template) {
		logger.info("Trying to delete older versions of template " + 
				template);
		for (WorkflowTemplate previous : loader.getPreviousVersions(template)) {
			// A version referenced by another template's process-state node is kept even with no
			// processes, and each check rescans all templates.
			if (isSubProcess(previous)) {
				continue;
			}

			int count = search.count(previous, 
					new ProcessStatus[] {ProcessStatus.PAUSED, 
					ProcessStatus.BUSY, ProcessStatus.RUNNING, 
					ProcessStatus.CREATED, ProcessStatus.QUEUED, 
					ProcessStatus.ERROR, ProcessStatus.BRANCHED});
			logger.info("Found " + count + " process(es) of template " + 
					previous);
			try {
				// One PAUSED process gives a count of 1 and keeps the version; only 0 deletes it.
				if (count == 0) {
					loader.delete(previous);
				}
			} catch (DriverException e) {
				// The message names the latest template passed in, not the previous version whose
				// delete failed.
				logger.warn("Failed to delete older versions of template " + 
						template, e);
			}
		}
	}


	/** 
	 * Determines if template is used as a subprocess by another template.
	 * 
	 * @param template template reference
	 * @return true if is a subprocess
	 */
	private boolean isSubProcess(final WorkflowTemplate template) {
		Collection<WorkflowTemplate> templates = loader.getAllTemplates();
		for (WorkflowTemplate t : templates) {
			// A template's own nodes are not checked, so it cannot protect itself.
			if (t.equals(template)) {
				continue;
			}
			for (Node node : t.getNodes()) {
				if (node instanceof ProcessState) {
					ProcessState p = (ProcessState) ProcessState.class.cast(node);
					if (p.getSubProcessDefinition().equals(template)) {
						logger.info(template + " is used by " + t);
						return true;
					}
				}
			}
		}
		return false;
	}
	
}
