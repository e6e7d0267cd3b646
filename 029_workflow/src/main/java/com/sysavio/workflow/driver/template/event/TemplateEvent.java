/*
 * Carries one template together with the lifecycle kind that happened to it, such as compilation
 * or caching, and passes the publishing source on to the WorkflowEvent base.
 */
package com.sysavio.workflow.driver.template.event;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.WorkflowEvent;

/**
 * Event related to template lifecycle.
 */
public class TemplateEvent extends WorkflowEvent {

	/**
	 * Default serial id.
	 */
	private static final long serialVersionUID = 7452069018209497424L;
	private WorkflowTemplate template;
	private TemplateEvents type;
	
	/**
	 * Neither template nor type is checked here, so listeners may get null from either getter.
	 */
	public TemplateEvent(Object source, WorkflowTemplate template, TemplateEvents type) {
		super(source);
		this.template = template;
		this.type = type;
	}

	public WorkflowTemplate getTemplate() {
		return template;
	}
	
	public TemplateEvents getType() {
		return type;
	}
}
