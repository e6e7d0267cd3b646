/*
 * A Service that restates its start and stop lifecycle methods and adds addToCache for handing a
 * WorkflowTemplate to the implementation.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.Service;

public interface IESDeleteService extends Service
{
	@Override
	public void start();
	@Override
	public void stop();
	
	public void addToCache(WorkflowTemplate template);
}
