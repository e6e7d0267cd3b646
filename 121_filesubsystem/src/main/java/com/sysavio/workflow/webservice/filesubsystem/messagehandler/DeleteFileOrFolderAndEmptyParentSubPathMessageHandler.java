package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

/**
 * Handler of messages instructing the Workflow Service to delete a file or folder and try to remove
 * any empty parent below the root path. <br>
 * <br>
 * Required payload values: rootPath and subPath.
 *
 */
public class DeleteFileOrFolderAndEmptyParentSubPathMessageHandler extends FileManagementMessageHandler {

	@Override
	protected void performOperation(WorkflowMessage workflowMessage, WorkflowMessage responseMessage)
			throws Exception {
		WorkflowPayload payload = workflowMessage.getPayload();
		Util.validateRequired(workflowMessage, new String[] {"rootPath"});
		String rootPath = payload.getValue("rootPath");

		Util.validateRequired(workflowMessage, new String[] {"subPath"});
		String subPath = payload.getValue("subPath");

		getService().deleteFileOrDirectoryAndEmptySubParent(rootPath, subPath);
	}
}
