/*
 * Contract for turning a jPDL string into a WorkflowTemplate.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;

public interface IDTOProcessDefinitionParser {

	WorkflowTemplate parseToTemplate(String jpdlString);

}
