package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.filesubsystem.FileManagementService;

import java.util.Map;

/**
 * Message handler for removing multiple files. It uses
 * the FileManagementService to process the operation.
 */
public class MultipleFileRemoveMessageHandler extends FileManagementMessageHandler implements MessageHandler {

	/**
	 * Removes every existing file named by a request parameter whose key starts with "Path".
	 */
	@Override
	protected void performOperation(WorkflowMessage requestMessage,	WorkflowMessage responseMessage) throws Exception {
		WorkflowPayload requestPayload = requestMessage.getPayload();

		Map<String, String> requestParameters = requestPayload.getAll();
		FileManagementService service = this.getService();
		
		
		for ( String key:requestParameters.keySet() ) {
			String value = requestParameters.get(key);
			if (key.startsWith(MessageParameters.PATH)) {
				if (service.fileExists(value)) {
					service.removeFile(value);
				}
			}
		}
	}
}
