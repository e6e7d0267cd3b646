package com.sysavio.workflow.driver.template.event;

/**
 * Template event types.
 */
public enum TemplateEvents {

	COMPILED, 
	
	COMPILE_ERROR, 
	
	/**
	 * Template has been saved.
	 */
	CREATED,
	/**
	 * Sent by TemplateDAO after an existing template has been saved again.
	 */
	UPDATED, 
	
	/**
	 * Template has been deleted.
	 */
	DELETED, 
	
	/**
	 * Template added to cache.
	 */
	CACHED
}
