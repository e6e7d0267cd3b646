/*
 * Answers a file size request: reads Path from the request payload, asks the shared file
 * management service for that file's size, and writes it to the response under FileSize; any
 * exception turns the reply into a nack.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

/**
 * Determines the file size of the requested file.
 */
public class FileSizeMessageHandler extends FileManagementMessageHandler {

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = (WorkflowPayload) message.getPayload();
        String filePath = payload.getValue(MessageParameters.PATH);

        // perform the get of the file size:
        long fileSize = getService().getFileSize(filePath);

        WorkflowPayload outPayload = (WorkflowPayload) response.getPayload();
        // The size is stored as decimal text, so 2048 bytes becomes "2048".
        outPayload.putValue(MessageParameters.FILE_SIZE, Long.toString(fileSize));

    }

}
