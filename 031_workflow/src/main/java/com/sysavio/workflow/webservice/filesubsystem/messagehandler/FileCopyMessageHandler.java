package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

/**
 * Message handler to perform a file copy via message.
 */
public class FileCopyMessageHandler extends FileManagementMessageHandler {

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = (WorkflowPayload) message.getPayload();
        // get the source and destination paths:
        String filePath = payload.getValue(MessageParameters.SOURCE_PATH);
        String destinationPath = payload.getValue(MessageParameters.DESTINATION_PATH);

        // perform the copy:
        getService().copyFile(filePath, destinationPath);

    }

}
