/*
 * Retires older versions of templates. For each latest template, every previous version that
 * another template uses as a sub-process is skipped. A version with no process instances is
 * deactivated, and one that still has instances is passed to the delete service's cache. The
 * template and search services are looked up once from the default ServiceRegistry in the
 * constructor.
 */
package com.sysavio.workflow.driver.template.internal;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.template.IArchivalStrategy;
import com.sysavio.workflow.driver.template.IESDeleteService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.node.ProcessState;

public class VersionBasedArchivalStrategy implements IArchivalStrategy {
	private static final Logger LOGGER = Logger.getLogger(VersionBasedArchivalStrategy.class);
	private ITemplateService templateService;
	private IProcessSearchService search;
	private IESDeleteService processDeleter;

	public VersionBasedArchivalStrategy(IESDeleteService processDeleter) {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		this.templateService = registry.lookup(ITemplateService.class);
		this.search = registry.lookup(IProcessSearchService.class);
		this.processDeleter = processDeleter;
	}
	
	
	@Override
	public void archive() {
		for (WorkflowTemplate template : templateService.getLatestTemplates()) {
			this.archive(template);
		}
	}

	@Override
	public void archive(WorkflowTemplate template) {
		LOGGER.info("Trying to delete older versions of template " + template);
		for (WorkflowTemplate previous : templateService.getPreviousVersions(template)) {
			if (isSubProcess(previous)) {
				continue;
			}
			SearchCriteria criteria = new SearchCriteria();
			template(criteria, previous.getId());
			// The count comes from a search restricted to this version's template id. Zero
			// instances lets the version be deactivated at once.
			int count = this.search.expressCount(criteria);
			LOGGER.info("Found " + count + " process(es) of template " + previous);
			if (count == 0) {
				templateService.deactivate(previous.getId());
			} else {
				this.processDeleter.addToCache(previous);
			}
		}
	}
	
	/**
	 * Adds a numeric list filter on templateId that holds a single value, and returns the same
	 * criteria object.
	 */
	private SearchCriteria template(SearchCriteria criteria, Long templateId) {
		ListParameter parameter = new ListParameter("templateId", SearchType.NUMERIC);
		parameter.addValue(templateId);
		criteria.addParameter(parameter);
		return criteria;
	}
	
	private boolean isSubProcess(WorkflowTemplate template) {
		// All templates are loaded again on every call, and every node of each one is scanned.
		Collection<WorkflowTemplate> templates = templateService.findAllTemplates();
		for (WorkflowTemplate t : templates) {
			// A template is never counted as its own user, so only a reference from another
			// template keeps a version.
			if (t.equals(template)) {
				continue;
			}
			for (Node node : t.getNodes()) {
				if (node instanceof ProcessState) {
					ProcessState p = ProcessState.class.cast(node);
					// The sub-process definition is compared to the candidate with equals, so a
					// match depends on that equals implementation.
					if (p.getSubProcessDefinition().equals(template)) {
						LOGGER.info(template + " is used by " + t);
						return true;
					}
				}
			}
		}
		return false;
	}

}
