package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.filesubsystem.FileManagementException;

/**
 * Message handler to perform a file move via message.
 */
public class FileMoveMessageHandler extends FileManagementMessageHandler {

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws FileManagementException {
        WorkflowPayload payload = (WorkflowPayload) message.getPayload();
        // get the source and destination paths:
        String filePath = payload.getValue(MessageParameters.SOURCE_PATH);
        String destinationPath = payload.getValue(MessageParameters.DESTINATION_PATH);

        // perform the file move:
        getService().moveFile(filePath, destinationPath);

    }

}
