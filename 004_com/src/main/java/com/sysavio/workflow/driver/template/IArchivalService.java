package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.Service;

/**
 * Service that archives templates, either all of them in one pass or one template at a time.
 */
public interface IArchivalService extends Service {
	/**
	 * Run the service
	 */
	void run();
	
	/**
	 * Runs the service for only one template
	 * @param template the template
	 */
	void run(WorkflowTemplate template);
}
