/*
 * Supplies the option lists for a workflow page's workOrderTemplate, priority and protectionKey
 * fields as maps from id strings to display labels, through one lazily created shared instance.
 * getOptionsMap picks the source by field name: templates come from the template loader found in
 * the ServiceRegistry, priorities from the ProcessPriority enum, and protection keys from the
 * authorization manager. Any other field name gets an empty map.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.web.page.PageConfig;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class represents a configuration for a given page. It provides the
 * options for the template, priority and protection key fields.
 */
public class WorkflowPageConfig extends PageConfig {
	private static final long serialVersionUID = 1L;

	private static WorkflowPageConfig pageConfig = null;

	private WorkflowPageConfig() {

	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static WorkflowPageConfig getInstance() throws Exception {
		if(pageConfig == null) {
			pageConfig = new WorkflowPageConfig();
		}
		return pageConfig;
	}

	@Override
	protected Map<String, String> getOptionsMap(String fieldName) {

		// A LinkedHashMap keeps insertion order, so the unsorted priority options stay in enum
		// declaration order.
		Map<String, String> hmOptions = new LinkedHashMap<String, String>();

		/* Template Name field. Get WorkflowTemplate from data repository */
		if (fieldName.equals("workOrderTemplate")) {
			ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry.getDefault()
					.lookup(ITemplateLoaderService.class);
			for (WorkflowTemplate wfTemplate : service.getAllTemplates()) {
				// A repeated template id would overwrite the earlier entry, leaving one option per
				// id.
				hmOptions.put(String.valueOf(wfTemplate.getId()), wfTemplate.getFullName());
			}
			// The map returned by CommonUtils.sort replaces the built one, so callers get whatever
			// order it produces.
			hmOptions = CommonUtils.sort(hmOptions);
		}

		/* Priority Field. Get Enum from ProcessPriority */
		else if (fieldName.equals("priority")) {
			List<ProcessPriority> lsProcessPriorities = Arrays.asList(ProcessPriority.values());
			Iterator iter = lsProcessPriorities.iterator();
			while (iter.hasNext()) {
				ProcessPriority procPriority = (ProcessPriority) iter.next();
				// The key is the ordinal, so a constant URGENT at ordinal 2 becomes "2" with the
				// label "Urgent", and reordering the constants changes which key each priority
				// has.
				hmOptions.put(String.valueOf(procPriority.ordinal()),
						procPriority.toString().substring(0, 1).toUpperCase()
								+ procPriority.toString().substring(1).toLowerCase());
			}
		}

		/* Protection Key Field. Get ProtectionKeys from the data repository */
		else if (fieldName.equals("protectionKey")) {
			IAuthorizationManager auth = (IAuthorizationManager) ServiceRegistry.getDefault()
					.lookup(IAuthorizationManager.class);
			List<ProtectionKey> protectionKeys = auth.getAllProtectionKeys();
			Iterator iter = protectionKeys.iterator();
			while (iter.hasNext()) {
				ProtectionKey protectionKey = (ProtectionKey) iter.next();
				// Names get the same first-letter capitalization, keyed by the protection key id.
				hmOptions.put(String.valueOf(protectionKey.getId()), protectionKey.getName().substring(0, 1)
						.toUpperCase()
						+ protectionKey.getName().substring(1).toLowerCase());
			}
			hmOptions = CommonUtils.sort(hmOptions);
		}
		return hmOptions;
	}
}
