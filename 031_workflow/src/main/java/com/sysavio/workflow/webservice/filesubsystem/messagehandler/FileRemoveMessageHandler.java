package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

/**
 * Message handler to perform a file remove via message.
 */
public class FileRemoveMessageHandler extends FileManagementMessageHandler {

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = (WorkflowPayload) message.getPayload();
        String filePath = payload.getValue(MessageParameters.PATH);
        // perform the delete:
        getService().removeFile(filePath);
    }

}
