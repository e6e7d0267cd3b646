/*
 * Contract for archiving, either with no argument or for one given WorkflowTemplate.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;

public interface IArchivalStrategy
{
	public void archive();
	public void archive(WorkflowTemplate template);
}
