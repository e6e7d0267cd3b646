package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.filesubsystem.FileManagementService;

import java.util.Map;

public class MultipleFileRemoveMessageHandler extends FileManagementMessageHandler implements MessageHandler {

	public MultipleFileRemoveMessageHandler() {
		super();
	}

	@Override
	protected void performOperation(WorkflowMessage request, WorkflowMessage response)
			throws Exception {
		WorkflowPayload payload = (WorkflowPayload)request.getPayload();
		Map<String,String> map = payload.getAll();
		FileManagementService svc = this.getService();
		for(String key: map.keySet()){
			String value = map.get(key);
			if(key.startsWith("Path") && svc.fileExists(value)){
				svc.removeFile(value);
			}
		}
	}

}
