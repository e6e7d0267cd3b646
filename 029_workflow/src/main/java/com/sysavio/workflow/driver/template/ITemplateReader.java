package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;

import java.io.IOException;

/**
 * Template reader interface.
 * 
 */
public interface ITemplateReader {
	
	/**
	 * Read a template xml file, and convert it into WorkflowTemplate.
	 * 
	 * @return
	 */
	public WorkflowTemplate read();
	
	/**
	 * Get the xml content as String.
	 * 
	 * @return
	 */
	public String getXmlContent() throws IOException;
}
