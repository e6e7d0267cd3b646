/*
 * Answers whether a create id is already known by asking the workflow process DTO service, which
 * can be replaced through the constructor or setter.
 */
package com.sysavio.workflow.message.command.internal;

import com.sysavio.workflow.driver.internal.WorkflowProcessDTOService;
import com.sysavio.workflow.message.command.ICreateIdFeature;

public class CreateIdFeatureDBImpl implements ICreateIdFeature {
	
	WorkflowProcessDTOService processDtoService;

	public CreateIdFeatureDBImpl(WorkflowProcessDTOService processDtoService) {
		this.processDtoService = processDtoService;
	}
	
	public WorkflowProcessDTOService getProcessDtoService() {
		return processDtoService;
	}

	public void setProcessDtoService(WorkflowProcessDTOService processDtoService) {
		this.processDtoService = processDtoService;
	}

	@Override
	public Boolean exists(String createId) {
		// Nothing is cached, so every call queries the service again and returns its Boolean as
		// is.
		return processDtoService.createIdExists(createId);
	}

}
