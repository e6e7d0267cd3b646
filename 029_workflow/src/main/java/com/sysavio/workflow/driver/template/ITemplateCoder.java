/*
 * Contract for converting a template to a string and back.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;

public interface ITemplateCoder {

	public String encode(WorkflowTemplate template);

	public WorkflowTemplate decode(String contents);
}
