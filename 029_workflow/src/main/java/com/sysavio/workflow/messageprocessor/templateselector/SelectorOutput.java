/*
 * Pairs a selection key with template variables, forming one entry in the list a template selector
 * returns. Its fields are package-visible and set either through the two-argument constructor or
 * the setters.
 */
package com.sysavio.workflow.messageprocessor.templateselector;

import java.util.Map;

public class SelectorOutput
{
	String selectionKey;
	Map<String, Object> templateVariables;
	
	/**
	 * Leaves both fields null until the setters are called.
	 */
	public SelectorOutput()
	{
		
	}
	
	public SelectorOutput(String selectionKey, Map<String, Object> templateVariables)
	{
		this.selectionKey = selectionKey;
		this.templateVariables = templateVariables;		
	}

	public String getSelectionKey() {
		return selectionKey;
	}
	public void setSelectionKey(String selectionKey) {
		this.selectionKey = selectionKey;
	}

	public Map<String, Object> getTemplateVariables() {
		return templateVariables;
	}

	public void setTemplateVariables(Map<String, Object> templateVariables) {
		this.templateVariables = templateVariables;
	}
}
