/*
 * Reports whether an existing path is a directory. Path is required, the service's existence check
 * runs first, and then isDirectory's answer goes on the response as a boolean under IsDirectory.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

public class IsDirectoryMessageHandler extends FileManagementMessageHandler {
	
	@Override
	protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
		WorkflowPayload payload = message.getPayload();
		Util.validateRequired(message, new String[]{MessageParameters.PATH});  
		
		String path = payload.getValue(MessageParameters.PATH);
        getService().checkExist(path);
		boolean isDirectory = getService().isDirectory(path);
        response.putValue(MessageParameters.IS_DIRECTORY, isDirectory);
	}
}
